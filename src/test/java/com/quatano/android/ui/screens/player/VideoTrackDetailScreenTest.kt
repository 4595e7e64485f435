/*
 * Starts the clip from the test resources on the container's current player engine, shows the
 * track detail screen, and checks that the video size, an audio track's language, codec and
 * channel text, and a subtitle language appear on it.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.player.Playable
import com.quatano.android.ui.registerHostActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The track details page lists the video, audio and subtitle tracks of the engine that plays (the test clip, on mpv). */
@RunWith(RobolectricTestRunner::class)
class VideoTrackDetailScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * Order 0 makes this rule wrap the compose rule, so the host activity is registered and the
     * language set to Chinese before the compose rule starts its activity.
     */
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            registerHostActivity()
            I18n.lang = AppLanguage.ZH
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun showsTheTracksOfThePlayingEngine() {
        val engine = app.container.playerController.currentEngine
        engine.play(Playable(File(javaClass.getResource("/player/clip.mkv")!!.toURI()).path))
        rule.setContent { VideoTrackDetailScreen(rememberNavController()) }
        // The text checks run only once the engine reports two audio tracks and at least one
        // subtitle track; the wait fails after 10 seconds.
        rule.waitUntil(10_000) { engine.audioTracks.value.size == 2 && engine.subtitleTracks.value.isNotEmpty() }
        rule.onNodeWithText("32 × 32").assertExists()
        rule.onNodeWithText("ENG / AAC / 1.0").assertExists()
        // Scrolls the list to the item keyed sd0, so that row is composed and its text can be
        // found.
        rule.onNode(hasScrollAction()).performScrollToKey("sd0")
        rule.onAllNodesWithText("中文").onFirst().assertExists()
        app.container.playerController.releaseAll()
    }
}

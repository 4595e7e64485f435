package com.quatano.android.ui.screens.player

import android.net.wifi.WifiManager
import android.os.Looper
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.media3.common.Player
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.awaitAppStart
import com.quatano.android.awaitSourceManagerStart
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.player.Media3PlayerEngine
import com.quatano.android.player.MpvPlayerEngine
import com.quatano.android.ui.PlayerDestination
import com.quatano.android.ui.VideoTrackDetailDestination
import com.quatano.android.ui.hosted
import `is`.xyz.mpv.MPVLib
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import stubs.dlna.DlnaRenderer

/** The player screen for a video id (as PlayerDestination opens it), on the app's container and the mpv engine the default setting picks. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Holds the copy of the clip; the cast test deletes and rewrites that copy, never the resource
     * itself.
     */
    private val tmp = TemporaryFolder()

    /**
     * The outer step sets the language before any inner rule runs. The temp folder wraps the
     * compose rule, so it exists before the activity starts and is removed after it closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ -> I18n.lang = AppLanguage.ZH; base }.around(hosted(RuleChain.outerRule(tmp).around(rule)))

    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * A getter, so each read gets the engine the controller currently holds, not the one held when
     * the test began.
     */
    private val engine get() = app.container.playerController.currentEngine

    @After
    fun tearDown() {
        HostOverrides.map = emptyMap()
        // Releases the engines so the next test does not start with a loaded player.
        app.container.playerController.releaseAll()
    }

    /** A copy of the test clip as a local video row, with fast-forward set to 1 s and [engineName]; [content] opened on its id. */
    private fun openPlayer(
        engineName: String = "MPV",
        content: @Composable (Long) -> Unit = { PlayerScreen(rememberNavController(), it) },
    ): File {
        val clip = File(javaClass.getResource("/player/clip.mkv")!!.toURI())
        // Copied so that a test can change the file without affecting later tests.
        val file = tmp.newFile("clip.mkv").apply { writeBytes(clip.readBytes()) }
        awaitAppStart() // and the source manager's start, whose writes run on the main looper
        awaitSourceManagerStart()
        // Yields the id that upsert returns for the new row; that id is what the screen is opened
        // on.
        val id = runBlocking {
            app.dataStore.edit { it.clear() }
            // A 1 s step sets the fast-forward button's description ("快进 1 秒") and the expected
            // jump in the first test.
            app.container.preferences.setFastForwardSeconds("1")
            app.container.preferences.setPlayerEngine(engineName)
            app.container.videoRepository.upsert(VideoEntity(title = "Clip", videoSrc = file.path))
        }
        rule.setContent { content(id) }
        // The video counts as loaded once the duration is 2_128_000 µs and both audio tracks are
        // listed.
        waitUntil { engine.state.value.durationUs == 2_128_000L && engine.audioTracks.value.size == 2 }
        return file
    }

    /** Waits for [done] while the main looper's clock runs (Media3's messages, the view models' work) and Compose draws. */
    private fun waitUntil(done: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /**
     * Waits until some node shows exactly [text].
     */
    private fun shows(text: String) = waitUntil { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun controlsActOnTheEngine() {
        openPlayer()
        rule.onNodeWithText("Clip").assertExists()
        // No engine argument means "MPV" was stored, so the controller built the mpv engine.
        assertEquals(true, engine is MpvPlayerEngine)
        rule.onNodeWithContentDescription("暂停").performClick()
        // Pausing keeps the position still between reading it and checking the jump.
        waitUntil { !engine.state.value.isPlaying }
        val before = engine.state.value.positionUs
        rule.onNodeWithContentDescription("快进 1 秒").performClick()
        // positionUs is in microseconds and time-pos in seconds. For example, before = 500_000
        // gives an expected 1.5 s, within 0.01.
        assertEquals(before / 1e6 + 1, MPVLib.getPropertyDouble("time-pos"), 0.01)

        // A long press plays at 3x while held, then the speed goes back.
        rule.onRoot().performTouchInput { down(center) }
        // Moving the Compose clock past the long-press timeout while the pointer is down makes the
        // gesture count as a long press.
        rule.mainClock.advanceTimeBy(800)
        waitUntil { engine.state.value.speed == 3f }
        rule.onRoot().performTouchInput { up() }
        waitUntil { engine.state.value.speed == 1f }

        // The menu is opened from the current speed label; picking 2.0x sets the speed at once,
        // with no wait needed.
        rule.onNodeWithText("1.0x").performClick()
        rule.onNodeWithText("2.0x").performClick()
        assertEquals(2f, engine.state.value.speed)
    }

    /** Track details over the player (as AppRoot routes them, on Media3) list the tracks; back, the video is still loaded and plays; leaving the player stops it. */
    @Test
    fun trackDetailsKeepTheVideoLoadedUntilThePlayerIsLeft() {
        // The start route navigates to the player at once, so the player has an entry below it to
        // return to, and the track-details route sits above it as in the app.
        openPlayer("Media3") { id ->
            val nav = rememberNavController()
            NavHost(nav, "video") {
                composable("video") { LaunchedEffect(Unit) { nav.navigate("player/$id") } }
                composable("player/{videoId}") { PlayerDestination(nav)(this, it) }
                composable("video_track_detail") { VideoTrackDetailDestination(nav)(this, it) }
            }
        }
        // The cast fails if the "Media3" setting did not select the Media3 engine.
        val exo = (engine as Media3PlayerEngine).exoPlayer
        rule.onNodeWithContentDescription("暂停").performClick()
        rule.onNodeWithContentDescription("播放设置").performClick()
        rule.onNodeWithText("轨道详情").performClick()
        shows("32 × 32")
        shows("EN / MP4A-LATM / 1.0")
        // The subtitle row is only composed once the lazy list is scrolled to its key.
        rule.onNode(hasScrollAction()).performScrollToKey("sd0")
        shows("Chinese")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("播放").performClick()
        // Playback resumes on the same ExoPlayer, and the duration is unchanged, so the video
        // stayed loaded while the details route was shown.
        waitUntil { exo.isPlaying }
        assertEquals(2_128_000L, engine.state.value.durationUs)

        rule.onNodeWithContentDescription("返回").performClick()
        // Leaving the player leaves ExoPlayer idle with no media items, and the window's cutout
        // mode is back to the default.
        waitUntil { exo.playbackState == Player.STATE_IDLE && exo.mediaItemCount == 0 }
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, rule.activity.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test
    fun castDialogFindsTheRendererByAddressCastsAndStops() {
        // use closes the renderer even when an assertion fails.
        DlnaRenderer(name = "Test TV").use { renderer ->
            runBlocking { app.container.preferences.setHostOverrides(mapOf("255.255.255.255" to "127.0.0.1")) }
            val file = openPlayer()
            rule.onNodeWithContentDescription("暂停").performClick() // the 2 s clip stays mid-way while the dialog is used
            rule.onNodeWithContentDescription("投屏").performClick()
            shows("未找到 DLNA 设备")
            rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.2")
            rule.onNodeWithText("连接").performClick()
            shows("无法连接 127.0.0.2，请检查 IP 和端口")

            // The file server gives this machine's Wi-Fi address to the renderer.
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(
                ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) })
            rule.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
            rule.onNodeWithText("连接").performClick()
            // The renderer's name appears once it has been reached at the typed address.
            shows("Test TV")
            // The renderer can't fetch a file that is gone, and refuses it.
            val bytes = file.readBytes()
            file.delete()
            rule.onNodeWithText("投屏").performClick()
            shows("投屏失败，请检查 DLNA 设备")

            file.writeBytes(bytes)
            rule.onNodeWithText("投屏").performClick()
            shows("正在投屏 Test TV")
            // The renderer is playing, fetched exactly the file's bytes, and local playback is not
            // running.
            assertEquals("PLAYING", renderer.transportState)
            assertArrayEquals(bytes, renderer.fetched)
            assertFalse(engine.state.value.isPlaying)
            rule.onNodeWithText("停止投屏").performClick()
            // Stopping is confirmed by the renderer's own transport state.
            waitUntil { renderer.transportState == "STOPPED" }
        }
    }
}

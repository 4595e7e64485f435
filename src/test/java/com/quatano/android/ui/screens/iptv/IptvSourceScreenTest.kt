/*
 * Renders IptvSourceScreen in a NavHost whose channel route is a Text that echoes its sourceUrl
 * argument, so the final click shows which URL was passed on. The outer rule seeds the store with
 * one source whose channel count is "12" before the activity starts. The test waits for that
 * count, then uses the add dialog twice: an ftp URL is refused with a toast, an https URL is added
 * with another toast and shows up with a count of 0. It ends by opening the seeded source and
 * checking that the channel route got its full URL.
 */
package com.quatano.android.ui.screens.iptv

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.registerHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The IPTV sources tab as a user sees it: the saved sources with their counts, adding through the dialog, opening one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // no size qualifier: with one, a Dialog holding a text field never idles (robolectric#8460)
class IptvSourceScreenTest {
    /**
     * The application's DataStore is shared across tests, so the seeding rule clears it before
     * adding a source.
     */
    private val app = RuntimeEnvironment.getApplication()

    // The compose rule hosts a plain ComponentActivity, which the app's manifest doesn't declare.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        // Runs before the compose rule launches its activity: the host activity is registered, the
        // language is set to ZH so the Chinese texts below match, and the store is left holding
        // exactly one source with the count "12".
        override fun before() {
            registerHostActivity()
            I18n.lang = AppLanguage.ZH
            runBlocking { app.dataStore.edit { it.clear() }; AppPreferences(app).addIptvSource("http://tv.local/live/a.m3u", "12") }
        }
    }
    /**
     * Order 1 places this rule inside hostActivity, so the seeding above is done before the
     * activity starts.
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun listsSourcesWithCountsAddsAndOpens() {
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = Routes.IPTV_SOURCE) {
                composable(Routes.IPTV_SOURCE) { IptvSourceScreen(nav) }
                composable(Routes.IPTV_CHANNEL) { Text("channels of " + it.arguments?.getString("sourceUrl")) }
            }
        }
        // Sources load asynchronously from DataStore, so this polls for up to 5000 ms until the
        // seeded count is shown.
        rule.waitUntil(5000) { rule.onAllNodes(androidx.compose.ui.test.hasText("12 个频道")).fetchSemanticsNodes().isNotEmpty() }
        // This is an exact-text match: the card shows the host alone, not the whole URL.
        rule.onNodeWithText("tv.local").assertExists()
        rule.onNodeWithText("1 个源").assertExists()

        // The + button opens the dialog; a non-http URL shows the hint and is refused.
        rule.onAllNodes(hasClickAction())[0].performClick()
        // onNode fails unless exactly one node can take text, so the dialog must hold a single
        // field.
        rule.onNode(hasSetTextAction()).performTextInput("ftp://tv.local/b.m3u")
        rule.onNodeWithText("仅支持 http:// 或 https:// 开头的 URL").assertExists()
        // Tapping add is refused and the test reads the latest toast; the dialog's hint alone does
        // not block the tap.
        rule.onNodeWithText("添加").performClick()
        assertEquals("URL 格式不正确", ShadowToast.getTextOfLatestToast())

        // With the dialog closed, the first clickable node is once more the + button.
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("https://other.tv/b.m3u")
        rule.onNodeWithText("添加").performClick()
        assertEquals("已添加源", ShadowToast.getTextOfLatestToast())
        // The new source has no saved count yet, so once the list reaches two sources its card
        // shows 0 channels.
        rule.waitUntil(5000) { rule.onAllNodes(androidx.compose.ui.test.hasText("2 个源")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("0 个频道").assertExists()

        // Clicking the seeded card navigates with its full URL, not just the host text shown on
        // the card.
        rule.onNodeWithText("tv.local").performClick()
        rule.onNodeWithText("channels of http://tv.local/live/a.m3u").assertExists()
    }
}

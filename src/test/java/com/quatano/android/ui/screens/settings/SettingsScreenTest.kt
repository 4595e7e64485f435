/*
 * Drives the settings tab under Robolectric, with each test starting from cleared stored settings
 * and Chinese text. It switches theme and language, edits playback and subtitle fields, and picks
 * and clears a download folder through the system folder picker. It also starts and cancels an AI
 * subtitle model download and signs out. show() composes the tab, until() and waitFor() poll the
 * composition, and stored() reads a preference flow's first value, so each change is checked both
 * on screen and in storage.
 */
package com.quatano.android.ui.screens.settings

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.awaitAppStart
import com.quatano.android.common.utils.aisubtitle.ModelFiles
import com.quatano.android.common.utils.aisubtitle.ModelManager.ModelStatus
import com.quatano.android.common.utils.aisubtitle.ModelRegistry
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.ui.SettingsDestination
import com.quatano.android.ui.hosted
import com.quatano.android.ui.theme.AVPlayerTheme
import com.quatano.android.ui.theme.Colors
import com.quatano.android.ui.theme.DT
import com.quatano.android.ui.theme.ThemeMode
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

/**
 * AndroidViewModelFactory keeps the first application it is given in a static, so under Robolectric every later test's
 * view models would reach the first test's container; dropping it lets them find this test's application, as in the app.
 */
fun freshViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/**
 * The settings tab as SettingsDestination shows it, inside the app's theme over the stored theme setting (as
 * MainActivity sets it) and a NavHost with the login and purchase routes; narrow unless a test says wide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-night")
class SettingsScreenTest {
    // Not a rule on its own: hosted wraps it, and only the chain it returns is registered.
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain = hosted(rule)

    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    private val prefs get() = app.container.preferences
    // Set each time show()'s content composes; the tests that use it call show() first.
    private lateinit var nav: NavHostController
    // Written by show() with the theme's background, so a test can compare it against a palette
    // colour.
    private var background = Color.Unspecified

    @Before
    fun setUp() = runBlocking {
        freshViewModelFactory()
        awaitAppStart()
        // Clearing the DataStore makes every test start from the default settings, whatever an
        // earlier test stored.
        app.dataStore.edit { it.clear() }
        I18n.lang = AppLanguage.ZH
    }

    private fun show() = rule.setContent {
        // Reads "system" until the stored value arrives, so the first frame follows the night
        // qualifier.
        val themeMode by prefs.themeMode.collectAsState(initial = "system")
        AVPlayerTheme(mode = ThemeMode.from(themeMode)) {
            background = MaterialTheme.colorScheme.background
            nav = rememberNavController()
            NavHost(nav, "settings") {
                // SettingsDestination(nav) gives the route's content lambda, which is called here
                // with the animated scope and the back stack entry.
                composable("settings") { SettingsDestination(nav)(this, it) }
                // The login and purchase routes are empty; they exist so that navigating to them
                // succeeds and the test can read the route.
                composable("login") {}
                composable("purchase") {}
            }
        }
    }

    // The view model's flows and DataStore's edits run on the main looper: each check lets it and the composition settle.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    private fun waitFor(text: String, substring: Boolean = false) =
        until { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun <T> stored(read: suspend () -> T) = runBlocking { read() }

    @Test
    fun themeAndLanguageSwitchTheApp() {
        show()
        // The class qualifiers include night, and show() starts with "system", so the app is dark
        // before any choice is made.
        rule.runOnIdle { assertTrue(DT.isDark) }
        rule.onNodeWithText("外观").performClick()
        rule.onNodeWithText("浅色").performClick()
        until { !DT.isDark }
        assertEquals("light", stored { prefs.themeMode.first() })
        rule.runOnIdle { assertEquals(Colors.BackgroundLight, background) }

        rule.onNodeWithText("English").performClick()
        waitFor("Appearance")
        assertEquals(AppLanguage.EN, I18n.lang)
        assertEquals("en", stored { prefs.language.first() })
        rule.onNodeWithText("Light").assertExists()
    }

    @Test
    fun playbackSettingSurvivesANewViewModel() {
        show()
        rule.onNodeWithText("播放偏好").performClick()
        // The first text field is the fast-forward seconds, as the stored value checked next
        // shows.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("30")
        until { stored { prefs.fastForwardSeconds.first() } == "30" }
        val before = viewModel()
        // Navigating to settings while popping the old settings entry inclusive creates a new back
        // stack entry. viewModel() then gives a new SettingsViewModel, which must read 30 back
        // from storage.
        rule.runOnIdle { nav.navigate("settings") { popUpTo("settings") { inclusive = true } } }
        rule.onNodeWithText("播放偏好").performClick()
        waitFor("30")
        assertNotSame(before, viewModel())
    }

    /** Subtitle size and offset set here are the player's caption style; a position the player's menu stores shows here. */
    @Test
    fun subtitleSettingsAreThePlayersCaptionStyle() {
        show()
        rule.onNodeWithText("播放偏好").performClick()
        // Fields 1 and 3 are the caption size and the caption offset in milliseconds, as the check
        // below reads them.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("30")
        rule.onAllNodes(hasSetTextAction())[3].performTextReplacement("-500")
        until { stored { prefs.captionStyle.first() }.let { it.size == 30 && it.offsetMs == -500 } }
        // Written straight to the preferences, not through the screen, so the screen must pick up
        // the stored position.
        runBlocking { prefs.setCaptionPosition(60) }
        waitFor("60")
    }

    /** The narrow header: the default folder, a folder chosen in the system picker, one the app can't use, clearing. */
    @Test
    fun downloadFolderDefaultChosenAndCleared() {
        show()
        // With no folder stored, the screen shows the app's external Downloads directory.
        val default = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
        rule.onNodeWithText("我的下载").performClick()
        waitFor(default)
        rule.onNodeWithText("暂无下载任务").assertExists()

        val chosen = File(Environment.getExternalStorageDirectory(), "Movies/AV").path
        // The primary volume's tree id maps to the external storage directory plus its path, here
        // Movies/AV.
        pick("primary:Movies/AV")
        waitFor(chosen)
        assertEquals(chosen, stored { prefs.downloadDir.first() })
        // A tree on another volume is refused with a toast and leaves the stored folder unchanged.
        pick("1A2B-3C4D:Movies")
        rule.waitForIdle()
        assertEquals("该位置不支持，请选择本机存储中的文件夹", ShadowToast.getTextOfLatestToast())
        assertEquals(chosen, stored { prefs.downloadDir.first() })

        rule.onNodeWithText("清除").performClick()
        waitFor(default)
        // Clearing stores an empty string, which the screen shows as the default folder.
        assertEquals("", stored { prefs.downloadDir.first() })
    }

    private fun pick(docId: String) {
        rule.onNodeWithText("选择").performClick()
        // Robolectric records the activity that the picker button started instead of running it.
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId)
        // Returns a tree URI from the external storage provider as the picker's result, as a
        // user's choice would.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    /** Wide: the list beside the first sub-page; the download page's own folder row goes back to the default folder. */
    @Test
    @Config(qualifiers = "w1000dp-h800dp-night")
    fun wideLayoutListBesideSubPage() {
        // Stored before show(), so the download page shows this folder at once.
        runBlocking { prefs.setDownloadDir("/sdcard/Movies") }
        show()
        // Found without opening any sub-page, because at 1000dp a sub-page is shown beside the
        // list.
        rule.onNodeWithText("主题模式").assertExists()
        rule.onNodeWithText("我的下载").performClick()
        waitFor("/sdcard/Movies")
        rule.onNodeWithText("默认").performClick()
        waitFor(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath)
        assertEquals("", stored { prefs.downloadDir.first() })
    }

    // Gives the view model scoped to the current back stack entry, read on the idle main thread.
    private fun viewModel() = rule.runOnIdle { ViewModelProvider(nav.currentBackStackEntry!!)[SettingsViewModel::class.java] }

    /** The model host is ModelFiles (AiSubtitleTaskManagerTest's), stalled halfway so the download can be cancelled. */
    @Test
    fun modelDownloadStartsAndCancels() = ModelFiles().use { files ->
        ShadowStatFs.registerStats(app.filesDir.absolutePath, 1 shl 20, 1 shl 20, 1 shl 20)
        val asset = files.serve(ModelRegistry.ID_ASR_TINY)
        // The latch holds the served download partway until release() below.
        files.stall = CountDownLatch(1)
        val models = app.container.modelManager
        show()
        rule.onNodeWithText("AI 字幕").performClick()
        rule.onAllNodesWithText("下载")[0].performClick()
        until { models.stateOf(asset.id).downloadedBytes > 0 }
        waitFor("下载中", substring = true)
        rule.onNodeWithText("取消").performClick()
        // Released only after cancel, so the stalled transfer can end without finishing.
        files.release()
        waitFor("继续下载")
        assertEquals(ModelStatus.PAUSED, models.stateOf(asset.id).status)
        // Paused with some bytes kept: at least 1 and fewer than the asset's full size.
        assertTrue(models.stateOf(asset.id).downloadedBytes in 1 until asset.sizeBytes)
    }

    /** Signed in against the backend stand-in: sign out from the main menu; the account entries open login and purchase. */
    @Test
    fun signOutAndAccountEntries() = Backend().use { backend ->
        runBlocking {
            prefs.setServerBaseUrl(backend.url)
            // Registration must succeed; the screen is then expected to show the name alice.
            assertTrue(app.container.authRepository.register("alice", "password1", "alice@mail.test").ok)
        }
        show()
        waitFor("alice")
        rule.onNodeWithContentDescription("操作").performClick()
        rule.onNodeWithText("退出登录").performClick()
        waitFor("登录账号")
        assertFalse(app.container.authRepository.isLoggedIn.value)
        assertEquals("", stored { prefs.accessToken.first() }.orEmpty())

        rule.onNodeWithText("账号与会员").performClick()
        rule.onNodeWithText("登录账号").performClick()
        // Pops back to settings so the purchase entry can be tapped next.
        rule.runOnIdle { assertEquals("login", nav.currentDestination?.route); nav.popBackStack() }
        rule.onNodeWithText("开通会员").performClick()
        rule.runOnIdle { assertEquals("purchase", nav.currentDestination?.route) }
    }
}

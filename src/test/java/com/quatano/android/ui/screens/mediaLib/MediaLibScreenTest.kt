package com.quatano.android.ui.screens.mediaLib

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.awaitAppStart
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.protocol.ProtocolPeers
import com.quatano.android.ui.MediaLibDestination
import com.quatano.android.ui.hosted
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.screens.settings.freshViewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import android.os.Looper
import com.quatano.android.data.db.AppDatabase
import com.quatano.android.data.network.HostOverrides
import org.robolectric.annotation.Config
import org.junit.AfterClass
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.clouddrive.DriveStandIn
import stubs.clouddrive.Pan115StandIn
import stubs.mediaserver.EmbyServer
import stubs.mediaserver.PlexServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The sources tab as AppRoot hosts it (MediaLibDestination in a NavHost, the app's container) against real peers and
 * stand-ins; one test a class, so that each runs in a JVM of its own (see the pom's app-tests profile).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
abstract class MediaLibScreenTest {
    protected val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val chain = hosted(rule)

    protected val app = RuntimeEnvironment.getApplication() as AVPlayerApplication

    @Before
    fun setUp() {
        awaitAppStart()
        freshViewModelFactory()
        onIo {
            app.dataStore.edit { it.clear() }
            app.container.preferences.setServerBaseUrl("") // no scraping: the backend's named address is not called
            withContext(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        }
        I18n.lang = AppLanguage.ZH
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, Routes.MEDIA_LIB) {
                composable(Routes.MEDIA_LIB) { MediaLibDestination(nav)(this, it) }
                composable(Routes.VIDEO_LIST) { Text("videos of " + it.arguments?.getString("name")) }
            }
        }
    }

    /** The scan that a test began ends before the next test clears the library. */
    @After
    fun settle() {
        HostOverrides.map = emptyMap()
        rule.waitUntil(20_000) { !app.container.sourceManager.isScanning.value }
    }

    /**
     * Runs [block] off the main thread while running the main looper: DataStore runs an edit's block in its caller's
     * context, which for the tab's writes is the main thread.
     */
    private fun onIo(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); job.isCompleted }
        runBlocking { job.await() }
    }

    protected fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    protected fun field(i: Int): SemanticsNodeInteraction = rule.onAllNodes(hasSetTextAction())[i]

    protected fun fill(vararg values: String) = values.forEachIndexed { i, v -> field(i).performTextReplacement(v) }

    protected fun add(type: String) {
        rule.onNodeWithContentDescription("添加数据源").performClick()
        rule.onNodeWithText(type).performScrollTo().performClick()
    }

    /** The added source's card is the last (the local one comes first). */
    protected fun onCard(button: String) = rule.onAllNodesWithText(button).onLast().performClick()

    protected fun confirm(button: String) {
        onCard(button)
        rule.onNodeWithText("确定").performClick()
    }

    protected fun folder(vararg files: String) = Files.createTempDirectory("media").toFile().also { root ->
        files.forEach { File(root, it).apply { parentFile!!.mkdirs(); writeText(it) } }
    }

    protected fun serve(standIn: DriveStandIn, vararg hosts: String) = standIn.start().also { s ->
        HostOverrides.map = hosts.associateWith { s.url }
    }

    protected fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
}

class WebDavSourceTest : MediaLibScreenTest() {
    companion object {
        @BeforeClass @JvmStatic fun startPeers() = ProtocolPeers.start()
        @AfterClass @JvmStatic fun stopPeers() = ProtocolPeers.stop()
    }

    /**
     * WebDAV against the real peer: an empty URL and a wrong password are refused with the service's message; then
     * browse, pick Movies, save, and see its video counted after the scan. The card then edits (saved values in the
     * form) in place (one card, the new address), tests, toggles, scans, clears, opens its videos and is removed.
     */
    @Test
    fun protocolSourceAddBrowseSaveAndManage() {
        waitFor("本机媒体库")
        add("WebDAV")
        val dav = "http://127.0.0.1:${ProtocolPeers.davPort}"
        fill("", ProtocolPeers.USER, ProtocolPeers.PASS)
        rule.onNodeWithText("连接").performClick()
        waitFor("Invalid URL host")
        fill(dav, ProtocolPeers.USER, "wrong")
        rule.onNodeWithText("连接").performClick()
        waitFor("PROPFIND 失败: HTTP 401")
        fill(dav, ProtocolPeers.USER, ProtocolPeers.PASS)
        rule.onNodeWithText("连接").performClick()
        waitFor("📁 Movies")
        rule.onNodeWithText("📁 Movies").performClick()
        waitFor("📄 my clip.mkv")
        rule.onNodeWithText("📁 Extras").assertExists()
        rule.onNodeWithText("选择此目录").performClick()
        waitFor(":80/Movies")
        waitFor("1 部")

        onCard("编辑")
        waitFor(dav)
        field(1).assert(hasText(ProtocolPeers.USER))
        field(0).performTextReplacement(dav.replace("127.0.0.1", "localhost"))
        rule.onNodeWithText("连接").performClick()
        waitFor("📁 Movies")
        rule.onNodeWithText("📁 Movies").performClick()
        rule.onNodeWithText("选择此目录").performClick()
        waitFor("WebDAV · http://localhost")
        rule.onAllNodesWithText("编辑").assertCountEquals(1)

        waitFor("本机媒体库")
        onCard("测试连接")
        waitFor("连接成功")
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        onCard("扫描")
        waitFor("已扫描 1 部")
        confirm("清除结果")
        waitFor("已清除扫描结果")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("0 部").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("0 部").onLast().performClick()
        waitFor("videos of WebDAV")
    }
}

class NfsSourceTest : MediaLibScreenTest() {
    companion object {
        @BeforeClass @JvmStatic fun startPeers() = ProtocolPeers.start()
        @AfterClass @JvmStatic fun stopPeers() = ProtocolPeers.stop()
    }

    /**
     * NFS against the real peer: the folder browsed to under the export becomes the source's root and is scanned. Then
     * the saved connection, picked in the add form, gets another host name and folder: it stays one source.
     */
    @Test
    fun browsedFolderIsTheRootAndAPickedConnectionStaysOne() {
        waitFor("本机媒体库")
        add("NFS")
        fill("127.0.0.1", ProtocolPeers.data.path)
        rule.onNodeWithText("连接").performClick()
        waitFor("📁 Movies")
        rule.onNodeWithText("📁 Movies").performClick()
        waitFor("📄 my clip.mkv")
        rule.onNodeWithText("选择此目录").performClick()
        waitFor("data/Movies")
        waitFor("1 部")

        add("NFS")
        rule.onAllNodesWithText("NFS127.0.0.1", substring = true).onLast().performClick()
        field(0).performTextReplacement("localhost")
        rule.onNodeWithText("连接").performClick()
        waitFor("📁 Extras")
        rule.onNodeWithText("📁 Extras").performClick()
        rule.onNodeWithText("选择此目录").performClick()
        waitFor("localhost:2049")
        rule.onAllNodesWithText("编辑").assertCountEquals(1)
        waitFor("data/Movies/Extras")
    }
}

class EmbySourceTest : MediaLibScreenTest() {
    /**
     * Emby against its stand-in: an empty host is refused; the form fetches the libraries, Movies is picked and saved,
     * and its two videos are counted after the scan; removing drops the card.
     */
    @Test
    fun mediaServerFetchesAndPicksALibrary() = EmbyServer(folder("Movies/alpha.mp4", "Movies/beta.mkv", "Shows/Sea/e1.mp4"), "demo", "secret").use { s ->
        waitFor("本机媒体库")
        add("Emby")
        fill("", "", "demo", "secret")
        rule.onNodeWithText("连接").performClick()
        waitFor("请检查服务器地址与端口后重试")
        // The address as pasted from a browser, with a path: the port goes before it.
        fill("127.0.0.1/", s.baseUrl.substringAfterLast(':'), "demo", "secret")
        rule.onNodeWithText("连接").performClick()
        waitFor("📁 Shows")
        rule.onNodeWithText("📁 Movies").performClick()
        rule.onNodeWithText("选择此目录").performClick()
        waitFor("Emby · ${s.baseUrl}")
        waitFor("2 部")

        confirm("删除")
        gone("Emby ·")
    }
}

class PlexSourceTest : MediaLibScreenTest() {
    /**
     * Plex by its account: the status dialog waits while the PIN is linked at the stand-in's sign-in page (the page
     * the app sent to the browser), then the discovered server fills the form and its libraries are listed; the
     * picked one is saved and counted.
     */
    @Test
    fun plexSignsInByAccountAndFindsItsServer() = PlexServer(folder("Movies/alpha.mp4"), "demo", "secret").use { s ->
        HostOverrides.map = mapOf("plex.tv" to s.baseUrl, "255.255.255.255" to "127.0.0.1")
        waitFor("本机媒体库")
        add("Plex")
        rule.onNodeWithText("Plex 官方账号授权").performClick()
        waitFor("请在 Plex 官方页完成登录并授权")
        val code = Regex("[?&]code=([^&]+)").find(shadowOf(rule.activity).nextStartedActivity.dataString!!)!!.groupValues[1]
        OkHttpClient().newCall(Request.Builder().url("${s.baseUrl}/link")
            .post(FormBody.Builder().add("code", code).add("login", "demo").add("password", "secret").build()).build()).execute().close()
        rule.waitUntil(20_000) { // the poll waits on the main looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.onAllNodes(hasText("📁 Movies")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("📁 Movies").performClick()
        rule.onNodeWithText("选择此目录").performClick()
        waitFor("Plex · ${s.baseUrl}")
        waitFor("1 部")
    }
}

class Pan115SourceTest : MediaLibScreenTest() {
    /** 115 by QR against its stand-in: the dialog polls until the scan is confirmed, browses (back leaves), and saves Movies; logging out brings the QR back. */
    @Test
    fun cloudDriveSignsInByQrAndSavesAFolder() = serve(
        Pan115StandIn(folder("Movies/Film.mkv", "notes.txt")), "qrcodeapi.115.com", "passportapi.115.com", "webapi.115.com",
    ).use {
        waitFor("本机媒体库")
        add("115网盘")
        waitFor("📄 notes.txt")
        rule.onNodeWithContentDescription("返回").performClick() // the browser's back arrow leaves it
        waitFor("本机媒体库")
        add("115网盘")
        waitFor("📁 Movies")
        rule.onNodeWithText("📁 Movies").performClick()
        waitFor("📄 Film.mkv")
        rule.onNodeWithText("选择此目录").performClick()
        waitFor("115网盘 · 115网盘")
        waitFor("1 部")

        confirm("退出登录")
        waitFor("已退出登录")
        onCard("登录")
        waitFor("请用 115 App 扫码登录")
    }
}

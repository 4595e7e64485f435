package com.quatano.android.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import com.quatano.android.AVPlayerApplication
import com.quatano.android.MainActivity
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.freshApp
import com.quatano.android.ui.theme.DT
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** The app as it starts: MainActivity shows AppRoot over the stored settings; the bar, the rail and every route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRootTest {
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    private val backend = Backend()

    /** Stored before the start: light theme, the scraper on the backend stand-in, one IPTV source on [playlist]. */
    @get:Rule(order = 0) val stored = object : ExternalResource() {
        override fun before() {
            freshApp()
            runBlocking {
                app.container.preferences.apply {
                    setThemeMode("light"); setServerBaseUrl(backend.url); addIptvSource(playlist, "1")
                    setHostOverrides(mapOf("image.tmdb.org" to backend.url))
                }
            }
        }
        override fun after() { settleSettings(); backend.close(); server.stop(0); HostOverrides.map = emptyMap() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> // the playlist at /tv.m3u; its one stream answers the availability check
            "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Harbor News\nhttp://127.0.0.1:${address.port}/news\n".toByteArray()
                .let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } }
        }
        start()
    }
    private val playlist = "http://127.0.0.1:${server.address.port}/tv.m3u"

    private fun count(text: String) =
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().size

    /** Lets the main looper and the background work run until every text shows, or 20 s pass. */
    private fun waitFor(vararg texts: String) {
        val end = System.currentTimeMillis() + 20_000
        while (!texts.all { count(it) > 0 }) {
            if (System.currentTimeMillis() > end) throw AssertionError("no ${texts.toList()}\n" + rule.onRoot().printToString())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    /** Runs the click action of the first clickable node that shows [text] (a touch could land on the pull-to-refresh still settling). */
    private fun tap(text: String) =
        rule.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)

    /** The start shows home with the bar in the stored theme; each tab shows its screen, a tab keeps its place; the account entry opens login. */
    @Test
    fun barSwitchesTabs() {
        waitFor("我的影视", "媒体服务", "源管理", "IPTV", "设置")
        assertFalse(DT.isDark)
        assertEquals(0, count("我的下载")) // on a narrow screen downloads sit in the settings
        tap("设置"); waitFor("外观")
        tap("源管理"); waitFor("添加数据源")
        tap("媒体服务"); waitFor("尚未添加服务器片源（Emby/Jellyfin/Plex/飞牛）\n请到「源管理」中添加")
        tap("IPTV"); waitFor("1 个频道"); tap("1 个频道"); waitFor("Harbor News", "设置")
        tap("设置"); tap("IPTV"); waitFor("Harbor News") // the IPTV tab comes back on its channel list
        tap("设置"); tap("账号与会员"); tap("登录账号"); waitFor("没有账号？注册一个")
    }

    /** A film on home opens its page (the bar fades), its cast opens the person's films, Play opens the player, its menu the track details. */
    @Test
    fun homeOpensDetailPersonAndPlayer() {
        File(app.filesDir, "Paper.River.2015.mkv").writeBytes(ByteArray(10))
        waitFor("我的影视")
        rule.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        waitFor("Paper River", "6.8分"); tap("Paper River") // scraped: the card holds still
        waitFor("Two sisters fold a fleet of boats to cross a flooded town.", "播放")
        assertEquals(0, count("设置"))
        tap("Ann Lee"); waitFor("Paper River")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("播放"); tap("播放"); waitFor("投屏")
        tap("播放设置"); tap("轨道详情"); waitFor("视频轨道")
    }

    /** A wide screen shows the side rail with all six tabs; the downloads tab opens its screen; the sources count opens the video list. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun wideScreenShowsTheRail() {
        waitFor("我的影视", "我的下载")
        tap("我的下载"); waitFor("暂无下载任务")
        tap("源管理"); waitFor("0 部"); tap("0 部"); waitFor("该片源暂无影片")
    }
}

/*
 * Abstract base for the library screen tests. Its order-0 rule registers the host activity, resets
 * the app, points the scraper and image host at the backend stub, and waits for the source
 * manager. The order-1 compose rule then starts. Each test seeds files or rows, calls show() to
 * build a NavHost with AppRoot's destinations, then go() to a route, and must call them in that
 * order because go() needs nav. It then polls with waitFor, until or awaitRow, which drive the
 * main looper and leave time for background scans, scraping and preference writes.
 */
package com.quatano.android.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.awaitSourceManagerStart
import com.quatano.android.freshApp
import com.quatano.android.ui.EmbyGridDestination
import com.quatano.android.ui.PersonDetailDestination
import com.quatano.android.ui.VideoDetailDestination
import com.quatano.android.ui.VideoListDestination
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.registerHostActivity
import com.quatano.android.ui.screens.home.HomeScreen
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend
import stubs.mediaserver.EmbyServer

/** The library screens on the app's container, in a NavHost with AppRoot's routes, over a library that scans fill. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
abstract class LibraryScreensTest {
    protected val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * A getter, so each use reads app.container when it runs, not when the test instance is built,
     * which happens before the rule's before().
     */
    protected val prefs get() = app.container.preferences
    /**
     * One backend stub per test instance, closed in the rule's after().
     */
    protected val backend = Backend()
    /**
     * A temporary folder that only the media-server test fills; after() deletes it with everything
     * in it.
     */
    protected val media = Files.createTempDirectory("media").toFile()
    /**
     * Set inside show()'s setContent, so calling go() before show() fails on an uninitialized
     * lateinit property.
     */
    protected lateinit var nav: NavHostController

    // The scraper and its images point at the backend stand-in; the compose rule hosts a plain ComponentActivity.
    @get:Rule(order = 0) val setUp = object : ExternalResource() {
        override fun before() {
            // Must come before the order-1 compose rule launches its ComponentActivity.
            registerHostActivity()
            freshApp()
            runBlocking {
                prefs.setServerBaseUrl(backend.url)
                // The second override points that host at port 1 on the loopback address, so its
                // requests stay on this machine.
                prefs.setHostOverrides(mapOf("image.tmdb.org" to backend.url, "hf-mirror.com" to "http://127.0.0.1:1"))
            }
            awaitSourceManagerStart()
        }
        // HostOverrides.map is reached without an instance, so it outlives the test; clearing it
        // keeps the mapping out of the next test.
        override fun after() { backend.close(); media.deleteRecursively(); HostOverrides.map = emptyMap() }
    }
    /**
     * Order 1 nests this rule inside setUp: it starts after before() and ends before after().
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * The start destination is an empty screen, so no library screen composes until go()
     * navigates.
     */
    protected fun show() = rule.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = "start") {
            composable("start") {}
            composable(Routes.HOME) { HomeScreen(nav) }
            composable(Routes.EMBY) { EmbyGridDestination(nav)(this, it) }
            // name has a default of "", so a video-list route without a name still matches.
            composable(Routes.VIDEO_LIST, listOf(navArgument("sourceId") {}, navArgument("name") { defaultValue = "" })) { VideoListDestination(nav)(this, it) }
            composable(Routes.VIDEO_DETAIL) { VideoDetailDestination(nav)(this, it) }
            composable(Routes.PERSON_DETAIL, listOf(navArgument("personName") {}, navArgument("personId") { defaultValue = "" })) { PersonDetailDestination(nav)(this, it) }
            // The player is replaced by a text of its videoId, so a test can read which id a tap
            // would play.
            composable(Routes.PLAYER) { Text("player " + it.arguments?.getString("videoId")) }
        }
    }

    /**
     * NavController calls are made on the UI thread.
     */
    protected fun go(route: String) = rule.runOnUiThread { nav.navigate(route) }
    protected fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Every text must be on screen at least once, counted by hasText only.
     */
    protected fun waitFor(vararg texts: String) = until { texts.all { count(it) > 0 } }
    /** Lets the main looper and the background work run until [done] holds, or 20 s pass. */
    protected fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out\n" + rule.onRoot().printToString())
            // waitForIdle settles Compose, idleFor moves the Robolectric main looper 50 ms on so
            // delayed posts run, and the sleep gives IO threads time. Each pass takes about 70 ms
            // or more.
            rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }
    /**
     * onNodeWithText needs exactly one match, so this fails when the text shows twice or not at
     * all.
     */
    protected fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Blocks for the first emission of observeAll, which is the table as it is now.
     */
    protected fun rows() = runBlocking { app.container.videoRepository.observeAll().first() }
    protected fun awaitRow(done: (List<VideoEntity>) -> Boolean) = until { done(rows()) }
}

/** Home: pulling down rescans the local files, scraped by the backend stand-in; two files of one film are one card; the filter is saved;
 *  on a film's page favourite persists, a cast tap lists the person's films, a manual match updates the row. */
class HomeScreenTest : LibraryScreensTest() {
    @Test
    fun homeGridFilterFavouriteCastAndManualMatch() {
        listOf("The.Lighthouse.Keeper.2012.1080p.mkv", "The.Lighthouse.Keeper.2012.720p.mp4", "Paper.River.2015.mkv", "holiday.mkv")
            .forEach { File(app.filesDir, it).writeBytes(ByteArray(10)) }
        show()
        go(Routes.HOME)
        // A swipe from the middle to the bottom edge pulls to refresh, which starts the rescan.
        rule.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        waitFor("The Lighthouse Keeper", "Paper River", "holiday")
        assertEquals(1, count("The Lighthouse Keeper"))
        click("筛选"); click("年份"); click("降序")
        // The filter is saved as a JSON-like string. The check needs both "sortIndex":1 and
        // "sortAsc":false in it.
        until { runBlocking { prefs.homeListFilter.first() }.let { it.contains("\"sortIndex\":1") && it.contains("\"sortAsc\":false") } }

        click("Paper River")
        waitFor("Two sisters fold a fleet of boats to cross a flooded town.")
        rule.onNodeWithContentDescription("收藏").performClick()
        // videoSrc is the key that the favourite set is expected to hold.
        val paper = rows().single { it.title == "Paper River" }
        until { paper.videoSrc in runBlocking { prefs.favoriteKeys.first() } }
        rule.onNodeWithContentDescription("已收藏").assertExists()

        click("Ann Lee")
        waitFor("The Lighthouse Keeper", "Paper River")
        // The person page lists only Ann Lee's films, so the file without a year is absent.
        assertEquals(0, count("holiday"))

        // With inclusive = false, HOME stays on the stack as the top entry.
        rule.runOnUiThread { nav.popBackStack(Routes.HOME, false) }
        click("holiday")
        click("匹配")
        // The match field starts filled with the row's title, holiday, and the search term
        // replaces it.
        rule.onNode(hasSetTextAction() and hasText("holiday")).performTextReplacement("Harbor")
        click("搜索")
        waitFor("Harbor Lights (2018) · 电视剧")
        click("Harbor Lights (2018) · 电视剧")
        // After the pick, the row takes the TV result's title, its type, a .jpg poster and the id
        // tt9000003 in doubanId.
        awaitRow { r -> r.any { it.title == "Harbor Lights" && it.videoType == "tv" && it.poster.endsWith(".jpg") && it.doubanId == "tt9000003" } }
    }
}

/** The media-server tab picks a server type and a library (both saved); on a film's page the cast opens the server's
 *  films of the person; the page downloads the stream. */
class MediaServerTabTest : LibraryScreensTest() {
    @Test
    fun serverTypeLibraryAndPersonPage() {
        listOf("Movies/alpha.mp4", "Movies/beta.mkv", "Shows/Sea/e1.mp4")
            .forEach { File(media, it).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) } }
        // media.tsv gives the EmbyServer stub its items, one per tab-separated line. Both films
        // list Ann Lee, which the person page checks later.
        File(media, "media.tsv").writeText("Movies/alpha.mp4\tAlpha\t2001\t\t\t\t\tAnn Lee:Actor:Vera\nMovies/beta.mkv\tBeta\t2003\t\t\t\t\tAnn Lee:Actor:Mia\n" +
            "Shows/Sea/e1.mp4\tSea 1\t2010\t\tSea\t1\t1\n")
        // use closes the stub server when the block ends.
        EmbyServer(media, "demo", "secret").use { emby ->
            app.container.sourceManager.confirmServerSource(ServerSourceConfig("Home", "EMBY", emby.baseUrl, "demo", "secret"))
            // The same stub is added again as JELLYFIN, so the tab has a second server type to
            // switch to.
            app.container.sourceManager.confirmServerSource(ServerSourceConfig("Den", "JELLYFIN", emby.baseUrl, "demo", "secret"))
            show()
            go(Routes.EMBY)
            waitFor("Movies")
            click("Movies")
            waitFor("Alpha", "Beta")
            // Opens the server picker through the first node that shows the stub's host.
            rule.onAllNodes(hasText("127.0.0.1"))[0].performClick()
            rule.onNodeWithContentDescription("Jellyfin").performClick()
            click("Shows")
            waitFor("Sea 1")
            assertEquals(0, count("Alpha"))
            // Both choices are saved, the library per server type: JELLYFIN maps to Shows.
            until { runBlocking { prefs.embyTabSource.first() == "JELLYFIN" && prefs.embyTabLibrary("JELLYFIN").first() == "Shows" } }

            click("Movies")
            click("Alpha")
            click("Ann Lee")
            waitFor("Beta")
            // Returns from the person page to Alpha's page.
            rule.runOnUiThread { nav.popBackStack() }
            click("下载")
            waitFor("已下载")
        }
    }
}

/** A source's list: the search and a category chip narrow the grid. */
class VideoListScreenTest : LibraryScreensTest() {
    @Test
    fun videoListFiltersBySearchAndCategory() {
        runBlocking {
            listOf("Alpha" to "Emby/Movies/电影", "Beta" to "Emby/Movies/电影", "Sea 1" to "Emby/Shows/电视剧").forEach { (title, cat) ->
                app.container.videoRepository.upsert(VideoEntity(title = title, category = cat, sourceId = "s1", videoSrc = "http://127.0.0.1:1/$title"))
            }
            app.container.videoRepository.upsert(VideoEntity(title = "Other", sourceId = "s2", videoSrc = "http://127.0.0.1:1/o"))
        }
        show()
        go(Routes.videoList("s1", "Home"))
        waitFor("Alpha", "Beta", "Sea 1")
        assertEquals(0, count("Other"))
        // The first node with this text is tapped, since the category text can show on more than
        // one node.
        rule.onAllNodes(hasText("Emby/Shows/电视剧"))[0].performClick()
        until { count("Alpha") == 0 }
        // Choosing a category narrows the grid, yet the chip of the other category still shows.
        assertTrue(count("Emby/Movies/电影") > 0) // the other category's chip stays
        // Clears the category first, so the search works over all three rows.
        click("全部")
        // The lowercase term "alp" keeps Alpha and drops Beta and Sea 1.
        rule.onNode(hasSetTextAction()).performTextReplacement("alp")
        until { count("Beta") == 0 && count("Sea 1") == 0 }
        assertTrue(count("Alpha") > 0)
    }
}

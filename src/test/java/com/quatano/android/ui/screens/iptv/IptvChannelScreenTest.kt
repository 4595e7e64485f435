/*
 * Tests the IPTV channel page against a local HttpServer that serves two playlists and their
 * streams. The streams under /live/up answer 200 and all other paths 404, so the availability
 * check shows only reachable channels. Each test clears the stored settings and the database,
 * builds an IptvChannelViewModel for a playlist URL, and waits on its isChecking and isLoading
 * flags and on the texts shown. Holding the model in Compose state lets a test swap in a fresh one
 * mid-test, as a page opened again.
 */
package com.quatano.android.ui.screens.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.prefs.M3uCacheInfo
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.registerHostActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A source's channel page: the playlist fetched from a local server, checked, filtered by group and search, a channel played. */
@RunWith(RobolectricTestRunner::class)
class IptvChannelScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * The playlists at /list.m3u and /kids.m3u (a second source); streams under /live/up answer, the others are 404. A
     * request with the cache tag [ETAG] is answered 304.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One handler serves every path: the playlists, the channel checks and the conditional
        // requests.
        createContext("/") { ex ->
            if (ex.requestHeaders.getFirst("If-None-Match") == ETAG) { ex.sendResponseHeaders(304, -1); ex.close(); return@createContext }
            val base = "http://127.0.0.1:${address.port}"
            val body = if (ex.requestURI.path == "/kids.m3u") "#EXTM3U\n#EXTINF:-1 group-title=\"Kids\",Kappa\n$base/live/up/k\n".toByteArray()
            else if (ex.requestURI.path == "/list.m3u") """
                #EXTM3U
                #EXTINF:-1 group-title="News;Sports",Alpha
                $base/live/up/a
                #EXTINF:-1 group-title="Movies",Beta
                $base/live/up/b
                #EXTINF:-1 group-title="News",Gamma
                $base/live/down/c
            """.trimIndent().toByteArray() else null
            // /list.m3u → 200 with the playlist, /live/up/a → 200 with no body, /live/down/c →
            // 404. The 404 is why Gamma never shows.
            ex.sendResponseHeaders(if (body != null || ex.requestURI.path.startsWith("/live/up")) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    /**
     * The second source's URL is built from this one by replacing "list" with "kids".
     */
    private val url = "http://127.0.0.1:${server.address.port}/list.m3u"

    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            registerHostActivity()
            I18n.lang = AppLanguage.ZH
            // clearAllTables runs on Dispatchers.IO because Room rejects it on the main thread.
            runBlocking { app.dataStore.edit { it.clear() }; withContext(Dispatchers.IO) { app.container.database.clearAllTables() } }
        }
    }
    /**
     * Order 1, so the database is cleared before the host activity starts.
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    @After
    fun stop() = server.stop(0)

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun fetchesFiltersAndPlaysAChannel() {
        // Compose state, so assigning a new model recomposes the page with it.
        var model by mutableStateOf(IptvChannelViewModel(app, url))
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "channels") {
                composable("channels") { IptvChannelScreen(nav, url, model) }
                composable(Routes.PLAYER) { Text("player " + it.arguments?.getString("videoId")) }
            }
        }
        // Only channels that answered the check are shown ("available only" is on).
        rule.waitUntil(10_000) { shown("Alpha") && shown("Beta") && !model.isChecking.value }
        rule.onNodeWithText("Gamma").assertDoesNotExist()

        // The group chip keeps only Beta, the one channel in Movies.
        rule.onNodeWithText("Movies").performClick()
        rule.waitUntil(5000) { !shown("Alpha") }
        rule.onNodeWithText("Beta").assertExists()
        // Resets the group through the model rather than a chip, so the search works over all
        // channels.
        rule.runOnUiThread { model.onSelectGroup("全部") }
        rule.onNode(hasSetTextAction()).performTextInput("alp")
        rule.waitUntil(5000) { shown("Alpha") && !shown("Beta") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.waitUntil(5000) { shown("Alpha") && shown("Beta") }

        // Opened again, the page lists the stored channels with their library ids; a tap plays one.
        rule.runOnUiThread { model = IptvChannelViewModel(app, url) }
        // The new model loads what the first one stored, so isLoading must be false before the
        // tap.
        rule.waitUntil(10_000) { shown("Alpha") && !model.isLoading.value }
        rule.onNodeWithText("Alpha").performClick()
        // The player route must carry the stored row's id for Alpha.
        val id = runBlocking { app.container.videoRepository.observeIptv().first() }.single { it.title == "Alpha" }.id
        rule.onNodeWithText("player $id").assertExists()
    }

    /** Cache tags saved without channels stored (the list was cleared since): the server's 304 still ends in a listed page. */
    @Test
    fun savedCacheTagsWithoutStoredChannelsStillList() {
        // Saves the ETAG with an empty second field while the channel table is empty. The server
        // answers that tag with 304, so no playlist body comes back.
        runBlocking { app.container.preferences.saveM3uCacheInfo(url, M3uCacheInfo(ETAG, "")) }
        rule.setContent { IptvChannelScreen(rememberNavController(), url, IptvChannelViewModel(app, url)) }
        rule.waitUntil(10_000) { shown("Alpha") }
    }

    /** A second source's page counts its group chips over its own channels only, with the first source's stored. */
    @Test
    fun groupChipsCountTheOpenSourceOnly() {
        var model by mutableStateOf(IptvChannelViewModel(app, url))
        rule.setContent { IptvChannelScreen(rememberNavController(), url, model) }
        rule.waitUntil(10_000) { shown("Alpha") && !model.isChecking.value }
        // …/list.m3u becomes …/kids.m3u; nothing else in the URL contains "list".
        val kids = IptvChannelViewModel(app, url.replace("list", "kids"))
        rule.runOnUiThread { model = kids }
        rule.waitUntil(10_000) { shown("Kappa") && !kids.isChecking.value && !kids.isLoading.value }
        rule.onNodeWithText("News").assertDoesNotExist()
        // Two entries, each with one available channel: only Kappa is counted, not the News or
        // Movies channels of the first source.
        assertEquals(listOf("" to 1, "Kids" to 1), kids.groups.value.map { it.name to it.avail })
    }

    private companion object {
        /**
         * Written with its quotes, as an HTTP entity tag is sent in If-None-Match.
         */
        const val ETAG = "\"v1\""
    }
}

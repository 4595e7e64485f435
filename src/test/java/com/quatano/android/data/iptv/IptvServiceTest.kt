package com.quatano.android.data.iptv

import androidx.datastore.preferences.core.edit
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.M3uCacheInfo
import com.quatano.android.data.prefs.dataStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * IptvService as AppContainer builds it, against a plain HTTP server on 127.0.0.1 that serves a playlist file the
 * test writes (ETag + Last-Modified, 304 on a matching If-None-Match) and streams that answer (/live/up) or not.
 */
@RunWith(RobolectricTestRunner::class)
class IptvServiceTest {
    private val playlist = File.createTempFile("iptv", ".m3u")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/list.m3u") { ex ->
            val body = playlist.readBytes()
            val etag = "\"${body.contentHashCode()}\""
            ex.responseHeaders.add("ETag", etag)
            ex.responseHeaders.add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT")
            if (ex.requestHeaders.getFirst("If-None-Match") == etag) ex.sendResponseHeaders(304, -1)
            else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            ex.close()
        }
        createContext("/gone.m3u") { ex ->
            val page = "<html>\n<body>Not Found</body>\n</html>\n".toByteArray()
            ex.sendResponseHeaders(404, page.size.toLong()); ex.responseBody.write(page); ex.close()
        }
        createContext("/live/") { ex -> ex.sendResponseHeaders(if (ex.requestURI.path == "/live/up") 200 else 404, -1); ex.close() }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val service = IptvService(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build())

    @After
    fun tearDown() { server.stop(0); playlist.delete() }

    @Test
    fun fetchesAndParsesPlaylist() = runBlocking {
        playlist.writeText("#EXTM3U\r\n#PLAYLIST: My TV\r\n" +
            "#EXTINF:-1 tvg-logo=\"http://logo/n.png\" group-title=\"News;HD\",Channel One\r\n#EXTVLCOPT:x=y\r\n$base/live/up\r\n" +
            "#EXTINF:-1 group-title='x',\n$base/live/Film%20Two.m3u8?t=1\n$base/live/bare.ts\n")
        val r = service.fetchM3uPlaylist("$base/list.m3u")
        assertEquals("My TV", r.title)
        assertEquals(listOf(
            IptvChannel("Channel One", "$base/live/up", "http://logo/n.png", "News;HD"),
            IptvChannel("Film Two.m3u8", "$base/live/Film%20Two.m3u8?t=1"),
            IptvChannel("bare.ts", "$base/live/bare.ts"),
        ), r.channels)
        assertEquals(listOf(false, "Mon, 01 Jan 2024 00:00:00 GMT"), listOf(r.unchanged, r.lastModified))
        // A failed fetch is an empty, changed result (the view model then shows no channels).
        val failed = service.fetchM3uPlaylist("http://127.0.0.1:1/list.m3u")
        assertEquals(listOf(true, false), listOf(failed.channels.isEmpty(), failed.unchanged))
        // So is an error status: its HTML page gives no channels.
        val missing = service.fetchM3uPlaylist("$base/gone.m3u")
        assertEquals(listOf(true, false), listOf(missing.channels.isEmpty(), missing.unchanged))
    }

    /** The view model keeps the ETag / Last-Modified in AppPreferences; the next fetch sends them and a 304 says unchanged. */
    @Test
    fun notModifiedKeepsCachedPlaylist() = runBlocking {
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        RuntimeEnvironment.getApplication().dataStore.edit { it.clear() }
        val url = "$base/list.m3u"
        playlist.writeText("#EXTM3U\n#EXTINF:-1,A\n$base/live/up\n")
        val first = service.fetchM3uPlaylist(url)
        prefs.saveM3uCacheInfo(url, M3uCacheInfo(first.etag, first.lastModified))

        val cached = prefs.getM3uCacheInfo(url)!!
        val again = service.fetchM3uPlaylist(url, cached.etag, cached.lastModified)
        assertTrue(again.unchanged)
        assertTrue(again.channels.isEmpty())

        playlist.appendText("#EXTINF:-1,B\n$base/live/b\n")
        val changed = service.fetchM3uPlaylist(url, cached.etag, cached.lastModified)
        assertFalse(changed.unchanged)
        assertEquals(listOf("A", "B"), changed.channels.map { it.name })
    }

    /** HEAD per stream: 2xx/3xx is up; 404, a closed port, a blank and a non-http URL are down; order is kept. */
    @Test
    fun healthCheckMarksDeadStreams() = runBlocking {
        val urls = listOf("$base/live/up", "$base/live/dead", "http://127.0.0.1:1/x", "", "rtmp://host/x", "$base/live/up")
        val results = service.batchCheck(urls, 1200, 2)
        assertEquals(urls, results.map { it.url })
        assertEquals(listOf(true, false, false, false, false, true), results.map { it.ok })
    }
}

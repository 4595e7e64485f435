/*
 * Runs the SMB, FTP, WebDAV and NFS ProtocolService implementations, plus a hand-made
 * CloudDriveAdapter, against the peers that ProtocolPeers starts once for the class. Each test
 * builds a RemoteProxyServer.Route and asks ProtocolProxyRouter for a local streamUrl. It then
 * fetches that URL with OkHttp, with or without a Range header, and compares the status,
 * Content-Range and body with slices of CLIP. One router serves the requests of a single test and
 * is stopped after it, while the peers live until the class ends. The failure tests check failed
 * connect Results and the HTTP codes the proxy maps errors to.
 */
package com.quatano.android.protocol

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.protocol.ProtocolPeers.CLIP
import com.quatano.android.protocol.ProtocolPeers.PASS
import com.quatano.android.protocol.ProtocolPeers.USER
import com.quatano.android.protocol.clouddrive.CloudDriveAdapter
import com.quatano.android.protocol.clouddrive.CloudDriveEntry
import com.quatano.android.protocol.clouddrive.CloudDriveFailure
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.impl.FtpService
import com.quatano.android.protocol.impl.NfsService
import com.quatano.android.protocol.impl.SmbService
import com.quatano.android.protocol.impl.WebDavService
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each protocol source against its real peer (ProtocolPeers): connect, list a folder, then play a byte range of a
 * file through the local proxy URL that ProtocolProxyRouter gives, as SourceManager joins them.
 */
@RunWith(RobolectricTestRunner::class)
class ProtocolSourcesTest {
    /**
     * The peers start before any test and stop after all of them, so every test sees the same
     * ports and data folder. A file written into ProtocolPeers.data stays there for the rest of
     * the class.
     */
    companion object {
        @BeforeClass @JvmStatic fun startPeers() = ProtocolPeers.start()
        @AfterClass @JvmStatic fun stopPeers() = ProtocolPeers.stop()
    }

    /**
     * This one client is handed to RemoteProxyServer and is also used by get() for the test's own
     * requests to the proxy.
     */
    private val http = OkHttpClient()
    private val router = ProtocolProxyRouter(RemoteProxyServer(http))
    /**
     * WebDAV routes carry this full base URL in the host field and use 0 as the port, as the Route
     * calls below show.
     */
    private val dav get() = "http://127.0.0.1:${ProtocolPeers.davPort}"
    /**
     * NFS routes take this local folder as rootPath and leave host credentials empty.
     */
    private val nfsRoot get() = ProtocolPeers.data.path

    /**
     * Stops the proxy that this test's router started, so it does not outlive the test.
     */
    @After fun stopProxy() = router.stop()

    /**
     * Runs synchronously, and callers close the Response with use. A null range sends no Range
     * header, which the proxy answers with 200 and the whole file.
     */
    private fun get(url: String, range: String? = null): Response =
        http.newCall(Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()).execute()

    /** Connects, lists Movies, then reads bytes 70000-70099 of "my clip.mkv" through the proxy. */
    private fun connectListPlay(service: ProtocolService, route: RemoteProxyServer.Route, relPath: (String) -> String) = runBlocking {
        // getOrThrow turns a failed connect Result into an exception, so a bad connection fails
        // the test here and not later at list.
        service.connect(route.host, route.port, route.user, route.pass, route.rootPath).getOrThrow()
        val entries = service.list("Movies")
        // Sorting by name makes the check independent of the order in which each protocol lists
        // entries. The pair also checks the directory flag.
        assertEquals(listOf("Extras" to true, "my clip.mkv" to false), entries.map { it.name to it.isDir }.sortedBy { it.first })
        val clip = entries.first { !it.isDir }
        // The listed size must equal CLIP.size, the same value that later appears in the URL as
        // ?size=300000.
        assertEquals(CLIP.size.toLong(), clip.size)

        // relPath is mapped per protocol: it is left unchanged for SMB, WebDAV and NFS and gets a
        // leading slash for FTP. The source id only varies by media type.
        val url = router.streamUrl("src-${route.mediaType}", route, relPath = relPath("Movies/${clip.name}"), size = clip.size)
        // The pattern allows one or two slashes after the numeric route id because the FTP relPath
        // starts with a slash and the others do not. The space in the file name must come out as
        // %20.
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/proxy/\\d+//?Movies/my%20clip\\.mkv\\?size=300000")))
        get(url, "bytes=70000-70099").use {
            assertEquals(206, it.code)
            assertEquals("bytes 70000-70099/300000", it.header("Content-Range"))
            assertArrayEquals(CLIP.copyOfRange(70000, 70100), it.body!!.bytes())
        }
    }

    @Test fun smbConnectsListsAndPlaysRange() {
        // SMB uses the fixed port 445 with the share name as rootPath. getShares must then report
        // Videos as the only share.
        connectListPlay(SmbService(), RemoteProxyServer.Route(MediaSourceType.SMB, "127.0.0.1", 445, USER, PASS, "Videos")) { it }
        assertEquals(listOf("Videos"), runBlocking { SmbService().getShares("127.0.0.1", USER, PASS) })
    }

    /**
     * For it = "Movies/my clip.mkv" the lambda builds "//Movies/my clip.mkv" and strips one slash,
     * giving "/Movies/my clip.mkv". That leading slash is why the URL pattern allows a double
     * slash.
     */
    @Test fun ftpConnectsListsAndPlaysRange() =
        // SourceManager hands FTP paths over with the root in front.
        connectListPlay(FtpService(), RemoteProxyServer.Route(MediaSourceType.FTP, "127.0.0.1", ProtocolPeers.ftpPort, USER, PASS, "/")) {
            ("/" + "/" + it).removePrefix("/")
        }

    /**
     * An empty rootPath with the base URL in host means listing starts at the WebDAV server's
     * root.
     */
    @Test fun webDavConnectsListsAndPlaysRange() =
        connectListPlay(WebDavService(http), RemoteProxyServer.Route(MediaSourceType.WEBDAV, dav, 0, USER, PASS, "")) { it }

    /** An href is a URL path: a plus sign in a name stays one. */
    @Test fun webDavKeepsAPlusSignInAName() = runBlocking {
        // The file is written straight into the peer's folder, so no upload is needed. It stays
        // under Movies/Extras for later tests.
        File(ProtocolPeers.data, "Movies/Extras/a+b.mkv").writeText("x")
        val service = WebDavService(http).apply { connect(dav, 0, USER, PASS, "").getOrThrow() }
        assertEquals(listOf("a+b.mkv"), service.list("Movies/Extras").map { it.name })
    }

    @Test fun nfsConnectsListsAndPlaysRange() =
        connectListPlay(NfsService(), RemoteProxyServer.Route(MediaSourceType.NFS, "127.0.0.1", 0, "", "", nfsRoot)) { it }

    /**
     * Each service must report failure as a Result rather than throw. The three services with
     * credentials are tried with a wrong password, then all four are tried with a root that does
     * not exist.
     */
    @Test fun badPasswordOrMissingRootFailsToConnect() = runBlocking {
        val ftp = ProtocolPeers.ftpPort
        assertTrue(SmbService().connect("127.0.0.1", 445, USER, "wrong", "Videos").isFailure)
        assertTrue(FtpService().connect("127.0.0.1", ftp, USER, "wrong", "/").isFailure)
        assertTrue(WebDavService(http).connect(dav, 0, USER, "wrong", "").isFailure)
        assertTrue(SmbService().connect("127.0.0.1", 445, USER, PASS, "NoSuchShare").isFailure)
        assertTrue(FtpService().connect("127.0.0.1", ftp, USER, PASS, "/nowhere").isFailure)
        assertTrue(WebDavService(http).connect(dav, 0, USER, PASS, "nowhere").isFailure)
        assertTrue(NfsService().connect("127.0.0.1", 0, "", "", "/nowhere").isFailure)
    }

    @Test fun proxyAnswersMissingFileWith404() {
        val routes = listOf(
            RemoteProxyServer.Route(MediaSourceType.SMB, "127.0.0.1", 445, USER, PASS, "Videos"),
            RemoteProxyServer.Route(MediaSourceType.FTP, "127.0.0.1", ProtocolPeers.ftpPort, USER, PASS, "/"),
            RemoteProxyServer.Route(MediaSourceType.WEBDAV, dav, 0, USER, PASS, ""),
            RemoteProxyServer.Route(MediaSourceType.NFS, "127.0.0.1", 0, "", "", nfsRoot),
        )
        // Each backend is asked for a file that does not exist, and the proxy must turn every kind
        // of not-found into 404. The media type is the assertion message, naming the failing
        // backend.
        for (route in routes) {
            get(router.streamUrl("${route.mediaType}", route, relPath = "Movies/gone.mkv", size = 10)).use {
                assertEquals("${route.mediaType}", 404, it.code)
            }
        }
        // The replace swaps only the numeric route id in a valid URL. An id other than the one the
        // router issued must also give 404.
        val url = router.streamUrl("smb", routes[0], relPath = "Movies/my clip.mkv", size = 300_000)
        get(url.replace(Regex("/proxy/\\d+/"), "/proxy/999/")).use { assertEquals(404, it.code) }
    }

    @Test fun proxyRangeRules() {
        val route = RemoteProxyServer.Route(MediaSourceType.SMB, "127.0.0.1", 445, USER, PASS, "Videos")
        val url = router.streamUrl("smb", route, relPath = "Movies/my clip.mkv", size = 300_000)
        get(url).use {
            assertEquals(200, it.code)
            assertEquals(null, it.header("Content-Range"))
            assertArrayEquals(CLIP, it.body!!.bytes())
        }
        // An open end and an end past the file both clamp to the last byte, 300000 - 1 = 299999,
        // so exactly 10 bytes come back.
        for (range in listOf("bytes=299990-", "bytes=299990-400000")) get(url, range).use {
            assertEquals(206, it.code)
            assertEquals("bytes 299990-299999/300000", it.header("Content-Range"))
            assertArrayEquals(CLIP.copyOfRange(299990, 300000), it.body!!.bytes())
        }
        get(url, "bytes=300000-").use { assertEquals(416, it.code) }
        // NFS fails to open a start past the end: the URL's size answers 416 before the file is opened.
        val nfs = RemoteProxyServer.Route(MediaSourceType.NFS, "127.0.0.1", 0, "", "", nfsRoot)
        get(router.streamUrl("nfs", nfs, relPath = "Movies/my clip.mkv", size = 300_000), "bytes=400000-").use { assertEquals(416, it.code) }
    }

    /** The cloud branch: the adapter's range response is served, and its lastFailure becomes the HTTP status. */
    @Test fun cloudRouteServesAdapterRangeAndMapsFailures() {
        // This adapter answers in two ways. A fileId equal to a CloudDriveFailure name records
        // that failure in lastFailure and returns null. Any other id is fetched from the WebDAV
        // peer with the same range and Basic credentials.
        val adapter = object : CloudDriveAdapter {
            override val protocol = "Test"
            override val displayName = "Test"
            override val lastStatus = ""
            override var lastFailure = CloudDriveFailure.None
            override suspend fun listDir(session: CloudDriveSession, dirId: String) = emptyList<CloudDriveEntry>()
            override fun isVideoFile(name: String) = true
            override suspend fun testConnection(session: CloudDriveSession) = true
            override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
                CloudDriveFailure.entries.find { it.name == fileId }?.let { lastFailure = it; return null }
                // An end of -1 means there is no upper bound, so the header becomes bytes=start-
                // with nothing after the dash.
                val range = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
                return http.newCall(Request.Builder().url("$dav/$fileId").header("Range", range)
                    .header("Authorization", Credentials.basic(USER, PASS)).build()).execute()
            }
        }
        // Cloud routes leave host, port, credentials and root empty, because the adapter and
        // session carry all that is needed to open a file.
        val route = RemoteProxyServer.Route(
            MediaSourceType.PAN115, "", 0, "", "", "", cloudProtocol = "Test",
            cloudAdapter = adapter, cloudSession = CloudDriveSession(emptyMap())
        )
        get(router.streamUrl("cloud", route, relPath = "Movies/my clip.mkv", size = 300_000), "bytes=5-9").use {
            assertEquals("bytes 5-9/300000", it.header("Content-Range"))
            assertArrayEquals(CLIP.copyOfRange(5, 10), it.body!!.bytes())
        }
        // Each failure name is passed as relPath, so the adapter sets that failure and the proxy
        // must answer with the paired status.
        val expected = mapOf("AuthExpired" to 401, "NotFound" to 404, "TooLarge" to 413, "Network" to 502)
        for ((failure, code) in expected) {
            get(router.streamUrl("cloud", route, relPath = failure, size = 10)).use { assertEquals(failure, code, it.code) }
        }
    }
}

/*
 * Builds the library's parts as the app joins them in AppParts: one OkHttpClient with the
 * HostOverrides interceptor, AppPreferences, a Room repository, the TmdbScraper, ScanManager and a
 * proxy router. SourceManager runs over those parts. The managers work on the main looper, so
 * AppParts.await runs that looper under Robolectric and polls a reader until a condition holds.
 * settle lets queued DataStore writes finish before a new manager is made or the parts close. The
 * tests scan local files, two media servers and a cloud drive, restart managers to check saved
 * sources, and round-trip configs through SourceRecordCodec.
 */
package com.quatano.android.data.source

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.quatano.android.data.db.AppDatabase
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.metadata.TmdbScraper
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.data.repository.RoomVideoRepository
import com.quatano.android.data.scan.LocalFileScanner
import com.quatano.android.data.scan.ScanManager
import com.quatano.android.data.scan.ThumbnailGenerator
import com.quatano.android.protocol.ProtocolProxyRouter
import com.quatano.android.protocol.RemoteProxyServer
import com.quatano.android.protocol.clouddrive.CloudDriveRegistry
import com.quatano.android.protocol.impl.FtpService
import com.quatano.android.protocol.impl.HwDriveService
import com.quatano.android.protocol.impl.NfsService
import com.quatano.android.protocol.impl.SmbService
import com.quatano.android.protocol.impl.WebDavService
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.impl.EmbyService
import com.quatano.android.server.impl.FeiNiuService
import com.quatano.android.server.impl.JellyfinService
import com.quatano.android.server.impl.PlexService
import com.quatano.android.server.impl.ZSpaceService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.backend.Backend
import stubs.clouddrive.Pan123StandIn
import stubs.mediaserver.EmbyServer
import stubs.mediaserver.FeiNiuServer

/** The library's parts joined as AppContainer joins them, on a shared client with the host overrides, against the backend stand-in. */
class AppParts : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val backend = Backend()
    /**
     * Every request made with http passes the HostOverrides interceptor, whose process-wide map
     * init and tests set to reroute hosts.
     */
    val http = OkHttpClient.Builder().addInterceptor(HostOverrides.interceptor).build()
    val prefs = AppPreferences(app)
    /**
     * The repository wraps the process-wide database, so init clears its tables for each new
     * AppParts.
     */
    val repo = RoomVideoRepository(AppDatabase.getInstance(app).videoDao())

    init {
        // The clear runs before the base URL is set because it would erase it; clearAllTables runs
        // on Dispatchers.IO since Room refuses it on the main thread.
        runBlocking {
            app.dataStore.edit { it.clear() }
            withContext(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
            prefs.setServerBaseUrl(backend.url)
        }
        // Requests to image.tmdb.org go to the backend URL; close sets the map back to empty.
        HostOverrides.map = mapOf("image.tmdb.org" to backend.url)
    }

    /**
     * The scraper reads the base URL once, here; Kotlin runs initializers and init blocks in
     * declaration order, so init has set it by now.
     */
    val tmdb = TmdbScraper(app, http, runBlocking { prefs.serverBaseUrl.first() })
    val scan = ScanManager(localScanner = LocalFileScanner(app), repository = repo, tmdb = tmdb, thumbnailGenerator = ThumbnailGenerator(app))
    /**
     * The router and its proxy server use the shared client; close stops the router.
     */
    val router = ProtocolProxyRouter(RemoteProxyServer(http))

    /** A new manager, once its start has moved any sources of the old layout over (it writes the source lists). */
    fun sourceManager() = SourceManager(
        prefs = prefs, repository = repo, scanManager = scan, proxyRouter = router,
        serverClients = mapOf(
            MediaServerType.EMBY to EmbyService(http), MediaServerType.JELLYFIN to JellyfinService(http), MediaServerType.PLEX to PlexService(http),
            MediaServerType.FEINIU to FeiNiuService(http), MediaServerType.ZSPACE to ZSpaceService(http),
        ),
        protocolServices = mapOf(
            MediaSourceType.WEBDAV to WebDavService(http), MediaSourceType.FTP to FtpService(),
            MediaSourceType.SMB to SmbService(), MediaSourceType.NFS to NfsService(),
        ),
        hwDrive = HwDriveService(http), cloudRegistry = CloudDriveRegistry(http),
    ).also { await<Boolean>({ runBlocking { prefs.isSourcesV2Migrated() } }) { it } }

    /** Runs the main looper (the managers' scope) until [done] holds for what [read] gives, or 20 s pass. */
    fun <T> await(read: () -> T, done: (T) -> Boolean): T {
        // The deadline is 20 s from the call; on timeout the last value is returned instead of an
        // exception, so the caller's assertion shows what was read.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // idle runs every task queued on the main looper, so coroutines the managers launched
            // there make progress before each read.
            shadowOf(Looper.getMainLooper()).idle()
            val value = read()
            if (done(value) || System.currentTimeMillis() > end) return value
            // A short pause lets work on other threads, such as scans on IO, move on between
            // polls.
            Thread.sleep(20)
        }
    }

    /**
     * Reads the source's rows once per poll until done accepts them.
     */
    fun rows(sourceId: String, done: (List<VideoEntity>) -> Boolean) = await({ runBlocking { repo.observeBySourceId(sourceId).first() } }, done)

    /**
     * Returns the status and the whole body; the Range header is set only when given, and the
     * extra headers after it.
     */
    fun get(url: String, range: String? = null, headers: Map<String, String> = emptyMap()) = http.newCall(
        Request.Builder().url(url).apply { range?.let { header("Range", it) }; headers.forEach { (k, v) -> header(k, v) } }.build()
    ).execute().use { it.code to it.body!!.bytes() }

    /** Lets the settings writes that the managers queued finish: each runs its edit in the caller's context, their main looper. */
    fun settle() {
        // Each round waits for an empty edit on Dispatchers.IO. DataStore applies edits one at a
        // time, so that edit completes after those queued before it. The loop repeats while the
        // main looper still has tasks, up to 20 rounds.
        var rounds = 0
        do {
            val probe = CoroutineScope(Dispatchers.IO).async { app.dataStore.edit { } }
            await({ probe.isCompleted }) { it }
            Thread.sleep(50)
        } while (!shadowOf(Looper.getMainLooper()).isIdle && ++rounds < 20)
    }

    override fun close() {
        // Settling first keeps queued writes from running after the backend closes or after the
        // next test clears the store; the host map is reset because HostOverrides is shared by
        // every test.
        settle()
        router.stop()
        backend.close()
        HostOverrides.map = emptyMap()
    }
}

/**
 * Native graphics make BitmapFactory decode real pixels, so the poster widths can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourceManagerTest {
    private lateinit var parts: AppParts
    /**
     * A new temporary folder per instance holds the files the media servers and the cloud drive
     * serve; tearDown deletes it.
     */
    private val dir = Files.createTempDirectory("media").toFile()

    @Before fun setUp() { parts = AppParts() }
    @After fun tearDown() { parts.close(); dir.deleteRecursively() }

    /**
     * Decodes the file that a file URI points at and returns its width in pixels.
     */
    private fun width(uri: String) = File(Uri.parse(uri).path!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size).width }

    private fun write(path: String, bytes: ByteArray) = File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** Starting on an empty library scans the files folders; a catalogue title is scraped, a camera clip gets a frame as poster. */
    @Test
    fun localFilesAreScannedScrapedAndThumbnailed() {
        val files = parts.app.filesDir
        // The name parses to The Lighthouse Keeper, 2012, a title the backend catalogue holds.
        File(files, "The.Lighthouse.Keeper.2012.1080p.mkv").writeBytes(ByteArray(10))
        val clip = File(files, "Camera/VID_20240101_123456.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(20)) }
        // The shadow reports 120000 ms for the clip, and the frame is added at 60000000 µs, which
        // is 60 s, half of that.
        ShadowMediaMetadataRetriever.addMetadata(clip.path, METADATA_KEY_DURATION, "120000")
        // The frame at half the duration.
        ShadowMediaMetadataRetriever.addFrame(clip.path, 60_000_000L, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))

        // Making the manager on an empty library starts the local scan; the manager itself is not
        // needed afterwards.
        parts.sourceManager()
        // The rows are sorted by title, so The Lighthouse Keeper comes before VID_20240101_123456.
        val (film, camera) = parts.rows("local") { it.size == 2 }.sortedBy { it.title }
        assertEquals(listOf("The Lighthouse Keeper", "2012", "9001", "Ann Lee,Tom Reed", "Mara Holt"),
            listOf(film.title, film.year, film.tmdbId, film.actors, film.directors))
        assertTrue(film.overview.startsWith("A keeper on a far island"))
        assertTrue(film.personsJson, film.personsJson.contains("https://image.tmdb.org/t/p/w185/ann-lee.png"))
        // The scraped poster is saved under the posters folder in filesDir, as a file URI.
        assertTrue(film.poster, film.poster.startsWith(Uri.fromFile(File(files, "posters")).toString()))
        // The stored poster decodes 500 pixels wide, while the camera poster keeps the frame's
        // 640.
        assertEquals(500, width(film.poster))

        // The camera row's title is the file name without extension, and its duration comes from
        // the shadow metadata.
        assertEquals("VID_20240101_123456" to 120000L, camera.title to camera.duration)
        assertEquals(640, width(camera.poster))
    }

    /** An Emby library fills the rows of its source; an Emby row plays its own URL, a FeiNiu row with the sign-in header. */
    @Test
    fun mediaServerScanAndPlayUrls() {
        write("Movies/alpha.mp4", "alpha-video".toByteArray())
        write("Movies/beta.mkv", "beta-video".toByteArray())
        // Both servers serve the same folder with the same credentials, and both are closed when
        // the block ends.
        EmbyServer(dir, "demo", "secret").use { emby ->
            FeiNiuServer(dir, "demo", "secret").use { feiNiu ->
                val sm = parts.sourceManager()
                sm.confirmServerSource(ServerSourceConfig("Home", "EMBY", emby.baseUrl, "demo", "secret"))
                val embyId = sm.serverConfigs().single().sourceId
                val rows = parts.rows(embyId) { it.size == 2 }.sortedBy { it.title }
                assertEquals(listOf("alpha", "beta"), rows.map { it.title })
                // Every row is a server row, categorised by the EMBY label, the Movies library and
                // a fixed suffix.
                assertTrue(rows.all { it.isServer && it.category == "${MediaSourceType.EMBY.label}/Movies/电影" })
                assertTrue(runBlocking { sm.testConnection(embyId) }.isSuccess)
                // For an EMBY row the resolved URL is the stored videoSrc itself and no play
                // headers are needed.
                val url = sm.resolveStreamUrl(embyId, rows[0].videoSrc)
                assertEquals(rows[0].videoSrc, url)
                assertEquals(emptyMap<String, String>(), runBlocking { sm.resolvePlayHeaders(url) })
                assertEquals("alpha-video", String(parts.get(url).second))

                sm.confirmServerSource(ServerSourceConfig("NAS", "FEINIU", feiNiu.baseUrl, "demo", "secret"))
                // With two server sources now saved, the FEINIU one is picked out by its type.
                val feiNiuId = sm.serverConfigs().single { it.mediaType == MediaServerType.FEINIU }.sourceId
                val src = parts.rows(feiNiuId) { it.size == 2 }.single { it.title == "alpha" }.videoSrc
                // Without headers the FEINIU URL is refused with 401; the headers from
                // resolvePlayHeaders fetch the file's bytes.
                assertEquals(401, parts.get(src).first)
                val headers = runBlocking { sm.resolvePlayHeaders(src) }
                assertEquals(200 to "alpha-video", parts.get(src, headers = headers).let { it.first to String(it.second) })
            }
        }
    }

    /** A cloud drive fills its rows with proxy URLs that play; logging out drops the session. */
    @Test
    fun cloudDriveScanPlaysThroughTheProxyAndLogsOut() {
        // 5000 bytes of a repeating 0..250 pattern, so any byte range can be matched exactly.
        val film = ByteArray(5000) { (it % 251).toByte() }
        write("Movies/Film.mkv", film)
        // notes.txt must give no row: the wait below expects exactly one.
        write("notes.txt", "x".toByteArray())
        Pan123StandIn(dir).start().use { drive ->
            HostOverrides.map += "api.123278.com" to drive.url
            val sm = parts.sourceManager()
            // The drive source is confirmed with only the drive's access token in extra.
            sm.confirmProtocolSource(ProtocolSourceConfig("Pan", "PAN123", "", extra = mapOf("accessToken" to Pan123StandIn.TOKEN)))
            val id = sm.protocolConfigs().single().sourceId
            val row = parts.rows(id) { it.isNotEmpty() }.single()
            // The row's title is the file name without extension, and its size is the 5000 bytes
            // written.
            assertEquals(Triple("Film", 5000L, true), Triple(row.title, row.size, row.isServer))
            // Bytes 100-199 through the proxy URL must come back as 206 with those exact 100
            // bytes.
            val (code, bytes) = parts.get(sm.resolveStreamUrl(id, row.videoSrc), "bytes=100-199")
            assertEquals(206, code)
            assertArrayEquals(film.copyOfRange(100, 200), bytes)

            assertTrue(runBlocking { sm.testConnection(id) }.isSuccess)
            // After logout the manager holds no credentials for the source, and the connection
            // test that passed before now fails.
            sm.logout(id)
            assertFalse(sm.hasCredentials(id))
            assertTrue(runBlocking { sm.testConnection(id) }.isFailure)
        }
    }

    /** Saved sources, their switches and the selection come back in a new manager; removing or clearing a source drops its rows. */
    @Test
    fun sourcesSurviveARestartAndRemovingOrClearingDropsTheirRows() {
        val sm = parts.sourceManager()
        val emby = ServerSourceConfig("Home", "EMBY", "http://127.0.0.1:1", "u", "p")
        val dav = ProtocolSourceConfig("NAS", "WEBDAV", "127.0.0.1", 8080, "u", "p", "media")
        sm.saveServer(emby)
        sm.saveProtocol(dav)
        // Only dav's switch is turned off, and the saved copy must come back with enabled false.
        sm.setEnabled(dav.id, false)
        // The selection must show dav.id before emby is selected, so the later check sees the
        // switch to emby.
        parts.await({ sm.selectedSourceId.value }) { it == dav.id }
        sm.selectSource(emby.id)
        runBlocking {
            parts.repo.upsert(VideoEntity(title = "e", videoSrc = "http://127.0.0.1:1/e", sourceId = emby.id, isServer = true))
            parts.repo.upsert(VideoEntity(title = "d", videoSrc = "http://127.0.0.1:2/d", sourceId = dav.id, isServer = true))
        }
        parts.await({ sm.selectedSourceId.value }) { it == emby.id }
        // Settling writes the source lists and the selection before a second manager reads them.
        parts.settle()

        val again = parts.sourceManager()
        // The new manager lists local first, then the saved sources in the order they were saved.
        assertEquals(listOf("local", emby.id, dav.id), parts.await({ again.sources.value.map { it.id } }) { it.size == 3 })
        // Both configs come back equal field by field, with dav's switch still off.
        assertEquals(listOf(emby) to listOf(dav.copy(enabled = false)), again.serverConfigs() to again.protocolConfigs())
        assertEquals(emby.id, parts.await({ again.selectedSourceId.value }) { it == emby.id })
        // The selected source's videos show the hand-written row e.
        assertEquals(listOf("e"), parts.await({ again.videos.value.map { it.title } }) { it.isNotEmpty() })

        // removeSource drops both the source and its rows.
        again.removeSource(emby.id)
        parts.rows(emby.id) { it.isEmpty() }.let { assertEquals(emptyList<VideoEntity>(), it) }
        // clearScanResults drops only the rows, so the third manager still lists dav.
        again.clearScanResults(dav.id)
        parts.rows(dav.id) { it.isEmpty() }.let { assertEquals(emptyList<VideoEntity>(), it) }
        parts.settle()
        val third = parts.sourceManager()
        assertEquals(listOf("local", dav.id), parts.await({ third.sources.value.map { it.id } }) { it.size == 2 })
        // With emby removed, the selection falls back to local.
        assertEquals("local", parts.await({ third.selectedSourceId.value }) { it == "local" })
    }

    @Test
    fun codecRoundTripsEveryFieldAndReadsLegacySmbShares() {
        // A HUAWEI_DRIVE config keeps its fields both as properties and in extra; the round trip
        // must keep both.
        val hw = mapOf("clientId" to "c", "clientSecret" to "s", "redirectUri" to "r", "baseUrl" to "https://hw",
            "accessToken" to "a", "refreshToken" to "f", "expiresAt" to "42")
        val protos = listOf(
            ProtocolSourceConfig("Share", "SMB", "nas.local", 4445, "u", "p", "Videos/films", enabled = false),
            ProtocolSourceConfig("Dav", "WEBDAV", "nas.local", 8080, "u", "p", "/dav"),
            ProtocolSourceConfig("Ftp", "FTP", "nas.local", 2121, "u", "p", "/pub"),
            ProtocolSourceConfig("Nfs", "NFS", "nas.local", 2049, "u", "p", "/export"),
            ProtocolSourceConfig("Hw", "HUAWEI_DRIVE", "https://hw", rootPath = "root", clientId = "c", clientSecret = "s",
                redirectUri = "r", accessToken = "a", refreshToken = "f", expiresAt = 42, extra = hw),
            ProtocolSourceConfig("115", "PAN115", "", rootPath = "0", extra = mapOf("uid" to "1", "cid" to "2", "seid" to "3")),
        )
        // Each config, encoded and decoded under its own media type, must equal the original.
        for (c in protos) assertEquals(c, SourceRecordCodec.decodeProto(c.mediaType, SourceRecordCodec.encodeProto(c)))
        val servers = listOf(ServerSourceConfig("Home", "EMBY", "http://nas.local:8096", "u", "p", "lib", enabled = false),
            ServerSourceConfig("Plex", "PLEX", "http://nas.local:32400", "u", "", apiKey = "tok"))
        for (c in servers) assertEquals(c, SourceRecordCodec.decodeServer(c.mediaType, SourceRecordCodec.encodeServer(c)))

        // SMB's share is the first segment of the root path, its slashes aside, both ways.
        assertEquals("Videos", SourceRecordCodec.encodeProto(protos[0].copy(rootPath = "/Videos/films")).getString("share"))
        // The share /Videos/ loses its slashes and is joined with dir /films, so the root path
        // decodes to Videos/films.
        assertEquals("Videos/films", SourceRecordCodec.decodeProto(MediaSourceType.SMB, JSONObject("""{"share":"/Videos/","dir":"/films"}""")).rootPath)
    }
}

package com.quatano.android.download

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.VideoData
import com.quatano.android.data.model.toEntity
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.protocol.clouddrive.CloudDriveFailure
import com.quatano.android.protocol.clouddrive.cloudFailureReason
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.impl.EmbyService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.mediaserver.EmbyServer

/** Downloads through the manager that the app's container builds, against a Range-capable HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OkHttpDownloadManagerTest {
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * 256 KiB, which is sixteen 16 KiB chunks; the (i * 31 % 251) pattern makes byte 1 equal 31
     * and byte 9 equal 28, so a resume at a wrong offset fails assertArrayEquals.
     */
    private val body = ByteArray(256 * 1024) { (it * 31 % 251).toByte() }
    /**
     * Synchronized because the server's handler thread appends while the test thread reads
     * ranges.last().
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String>())
    /** A whole-file reply holds after its first chunk until this opens, so a pause lands mid-download. */
    private val gate = CountDownLatch(1)
    /** Serves [body] at /v.mp4, the whole (200) or from a `Range: bytes=N-` (206). */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.also { ranges += it }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            // For from = 131072 this is "bytes 131072-262143/262144".
            if (from != null) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            // The length is what remains from the offset, so 262144 - 131072 = 131072 bytes for
            // the example above.
            ex.sendResponseHeaders(if (from != null) 206 else 200, (body.size - (from ?: 0)).toLong())
            // When a paused download closes its connection, the next write throws; runCatching
            // keeps that exception from escaping the handler thread.
            runCatching {
                ex.responseBody.use { out ->
                    for (at in (from ?: 0) until body.size step 16 * 1024) {
                        // The last chunk is shorter when the offset is not a multiple of 16 KiB;
                        // flushing each chunk lets the client see bytes before the gate opens.
                        out.write(body, at, minOf(16 * 1024, body.size - at)); out.flush()
                        // Only replies that start at byte 0 wait on the gate and then slow to 10
                        // ms per chunk, so a ranged resume streams straight through.
                        if ((from ?: 0) == 0) gate.await().also { Thread.sleep(10) }
                    }
                }
            }
        }
        start()
    }
    /**
     * The server was bound to port 0, so the actual port is read back here from the running
     * server.
     */
    private val url = "http://127.0.0.1:${server.address.port}/v.mp4"
    /**
     * Lazy, so the manager is taken from the container only when a test first uses it, which is
     * after clearStores has reset WorkManager.
     */
    private val manager by lazy { app.container.downloadManager }

    @Before
    fun clearStores() = runBlocking<Unit> {
        // WorkManager keeps its instance in statics: each test's app starts it anew, as a new process would.
        WorkManagerImpl.setDelegate(null)
        // Clearing the cached default instance makes the next WorkManager.getInstance build a
        // fresh one.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        app.dataStore.edit { it.clear() }
        // Room rejects clearAllTables on the main thread, so the call moves to the IO dispatcher.
        withContext(Dispatchers.IO) { app.container.database.clearAllTables() }
    }

    @After
    fun stop() { gate.countDown(); server.stop(0) }

    /**
     * single throws if no task, or more than one task, has this id.
     */
    private fun task(id: Long) = manager.tasks.value.single { it.id == id }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // Work posted to the main looper only runs when the looper is idled, so each poll
            // drains it before checking again.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${manager.tasks.value}" }
            Thread.sleep(20)
        }
    }

    /** Pauses after the first chunk and returns what the .part file keeps. */
    private fun pauseMidway(id: Long): Long {
        // Because the server holds on the gate, the download cannot finish before the pause lands.
        waitFor("the first chunk") { task(id).downloadedBytes > 0 }
        runBlocking { manager.pause(id) }
        assertEquals(DownloadState.PAUSED, task(id).state)
        gate.countDown()
        Thread.sleep(300) // the cancelled job ends after the read it was blocked in
        // The kept length must be strictly partial, from 1 up to one byte short of the whole body.
        return File(task(id).targetFile + ".part").length().also { assertTrue(it in 1 until body.size) }
    }

    private fun libraryVideo(): VideoData = runBlocking {
        val repo = app.container.videoRepository
        // The server flag and source id mark the row as a server video, and its source is the
        // local URL.
        repo.upsertAll(listOf(VideoEntity(title = "Clip", videoSrc = url, sourceId = "emby-1", isServer = true)))
        // The database was emptied in clearStores, so this is the only row.
        VideoData(repo.observeAll().first().single().id, "Clip")
    }

    @Test
    fun completedDownloadSwitchesTheVideoToTheLocalFile() {
        // Opened up front so the whole-file reply never stalls.
        gate.countDown()
        val video = libraryVideo()
        val id = runBlocking { manager.enqueue(video, url) }
        waitFor("completion") { task(id).state == DownloadState.COMPLETED }
        val file = File(task(id).targetFile)
        assertArrayEquals(body, file.readBytes())
        assertEquals(body.size.toLong(), task(id).downloadedBytes)
        // The switch of the video's source is awaited on its own, because it can land after the
        // task already reads COMPLETED.
        waitFor("the source switch") { runBlocking { app.container.videoRepository.getById(video.id)?.videoSrc } == "file://$file" }
        assertEquals(body.size.toLong(), runBlocking { app.container.videoRepository.getById(video.id)!!.size })
        assertEquals(listOf(file.path), manager.getCompletedFiles())
    }

    @Test
    fun pauseThenResumeContinuesFromThePartFile() {
        val id = runBlocking { manager.enqueue(libraryVideo(), url) }
        val kept = pauseMidway(id)
        runBlocking { manager.resume(id) }
        waitFor("completion") { task(id).state == DownloadState.COMPLETED }
        // The first request had no Range header, so ranges holds only resume requests; with 16384
        // bytes kept this must be "bytes=16384-".
        assertEquals("bytes=$kept-", ranges.last())
        assertArrayEquals(body, File(task(id).targetFile).readBytes())
    }

    /** A server video deleted on the server (the Emby stand-in) fails as not found. */
    @Test
    fun missingFileEndsInTheFailureStateWithItsReason() {
        // The server below is rooted at the temp directory, two levels above the file.
        val film = File(Files.createTempDirectory("emby").toFile(), "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(body) }
        EmbyServer(film.parentFile!!.parentFile!!, "demo", "secret").use { server ->
            val cfg = ServerConfig(server.baseUrl, "demo", "secret")
            val emby = EmbyService(app.container.httpClient)
            val movie = runBlocking { emby.connect(cfg); emby.getMovies(cfg, emby.getLibraryViews(cfg).getOrThrow()[0].id).single() }
            // The file is deleted after listing, so the movie's URL exists but the server can no
            // longer find the file.
            film.delete()
            val id = runBlocking { manager.enqueue(libraryVideo(), movie.toEntity().videoSrc) }
            waitFor("failure") { task(id).state == DownloadState.FAILED }
            assertEquals(CloudDriveFailure.NotFound, task(id).cloudFailure)
            assertEquals(cloudFailureReason(CloudDriveFailure.NotFound), task(id).failureReason)
        }
    }

    /** enqueue also schedules DownloadWorker (network, battery not low): once both hold, WorkManager resumes the paused task. */
    @Test
    fun workManagerResumesAPausedDownloadInTheBackground() {
        validatedNetwork()
        val id = runBlocking { manager.enqueue(libraryVideo(), url) }
        val kept = pauseMidway(id)
        // This broadcast meets the battery condition; the network condition was already set by
        // validatedNetwork.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_OKAY))
        waitFor("the worker to finish the download") { task(id).state == DownloadState.COMPLETED }
        assertEquals("bytes=$kept-", ranges.last())
        assertArrayEquals(body, File(task(id).targetFile).readBytes())
    }

    /** A background run whose download fails (nothing listens at the address) asks WorkManager to run it again. */
    @Test
    fun failedBackgroundDownloadIsRetried() {
        validatedNetwork()
        // The socket is closed as soon as its port is read, so a connection to that port is
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val id = runBlocking { manager.enqueue(libraryVideo(), "http://127.0.0.1:$closedPort/v.mp4") }
        waitFor("the failure") { task(id).state == DownloadState.FAILED }
        // A lambda, so each call asks WorkManager again instead of reusing a stale snapshot.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(DownloadWorker.uniqueName(id)).get().single() }
        // The broadcast repeats until the worker's battery tracker, which starts on its own thread, has heard it.
        waitFor("the worker's run") { app.sendBroadcast(Intent(Intent.ACTION_BATTERY_OKAY)); work().let { it.runAttemptCount > 0 && it.state != WorkInfo.State.RUNNING } }
        // After a finished run, ENQUEUED rather than FAILED or SUCCEEDED means the worker asked
        // WorkManager to retry.
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
    }

    /** The network that the worker's constraint asks for; the battery's comes by a broadcast. */
    private fun validatedNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network both the INTERNET and VALIDATED capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) })
    }
}

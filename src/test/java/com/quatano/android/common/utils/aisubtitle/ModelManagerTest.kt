/*
 * Tests ModelManager downloads against the ModelFiles HTTP server. A stall latch holds a response
 * after its first half, so a test can cancel mid-transfer and then check the resumed Range header,
 * checksum, status row and deletion. The client carries the HostOverrides interceptor, so registry
 * URLs reach the local server. freeSpace registers StatFs blocks before each test, and tearDown
 * closes ModelFiles, which resets the overrides and registry.
 */
package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.common.utils.aisubtitle.ModelManager.ModelStatus
import com.quatano.android.data.network.HostOverrides
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** The settings page's model jobs through ModelManager on the client AppContainer builds, against [ModelFiles]. */
@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = ModelFiles()
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HostOverrides.interceptor).build()
    private val models = ModelManager(app, http)

    @Before
    fun freeSpace() = ShadowStatFs.registerStats(app.filesDir.absolutePath, 1 shl 20, 1 shl 20, 1 shl 20)

    @After
    fun tearDown() = files.close()

    @Test
    fun cancelledDownloadResumesWithRangeAndDeletes() = runBlocking<Unit> {
        val asset = files.serve(ModelRegistry.ID_ASR_VAD)
        files.stall = CountDownLatch(1)
        // Runs on the IO dispatcher so the stalled download blocks a worker while this coroutine
        // keeps watching states. runCatching keeps the cancellation as a value.
        val first = async(Dispatchers.IO) { runCatching { models.ensureDownloaded(asset.id) } }
        // Waits until bytes are on disk, so the cancel is truly mid-transfer.
        withTimeout(10_000) { models.states.first { (it[asset.id]?.downloadedBytes ?: 0) > 0 } }
        // The cancel is issued while the server still holds the second half. Releasing afterwards
        // lets the connection finish or drop.
        models.cancelDownload(asset.id)
        files.release()
        assertTrue(first.await().exceptionOrNull() is CancellationException)
        val paused = models.stateOf(asset.id)
        assertEquals(ModelStatus.PAUSED, paused.status)
        // The partial count lies strictly between 0 and the full size.
        assertTrue(paused.downloadedBytes in 1 until asset.sizeBytes)

        files.stall = null
        val file = models.ensureDownloaded(asset.id)
        // The resumed request asks for exactly the bytes from the paused count onward.
        assertEquals(listOf("bytes=${paused.downloadedBytes}-"), files.ranges)
        assertEquals(asset.sha256, fileSha256(file))
        assertEquals(ModelStatus.READY, models.stateOf(asset.id).status)
        val served = file.readBytes()
        assertTrue(models.deleteModel(asset.id))
        assertFalse(file.exists())
        // Deleting a READY model brings the row back to NONE.
        assertEquals(ModelStatus.NONE, models.stateOf(asset.id).status) // the row says not downloaded again

        // A part that already holds every byte (the app stopped before its check and rename) is fetched again whole.
        File(models.modelsDir, asset.fileName + ".part").writeBytes(served)
        files.ranges.clear()
        models.ensureDownloaded(asset.id)
        // No Range header was sent, so the whole file was requested from byte 0.
        assertEquals(listOf<String>(), files.ranges)
        assertEquals(ModelStatus.READY, models.stateOf(asset.id).status)
    }

    @Test
    fun wrongChecksumOrSizeFailsAndDropsThePart() = runBlocking<Unit> {
        // A checksum of a single zero byte, which cannot match the 512 KB body.
        val badSum = files.serve(ModelRegistry.ID_ASR_VAD, sha256 = sha256Hex(ByteArray(1)))
        // "asr-short" is not in the registry, so it is served as asr-short.bin. Its registered
        // size is raised by one byte, so the download comes up one byte short.
        val badSize = files.serve("asr-short").let { it.copy(sizeBytes = it.sizeBytes + 1) }.also { ModelRegistry.assets[it.id] = it }
        for ((asset, code) in listOf(badSum to "checksum_mismatch", badSize to "size_mismatch")) {
            try {
                // fail() runs only if no exception was thrown. Its AssertionError is not a
                // ModelException, so it propagates.
                models.ensureDownloaded(asset.id); fail()
            } catch (e: ModelManager.ModelException) {
                assertEquals(code, e.code)
            }
            assertEquals(ModelStatus.FAILED, models.stateOf(asset.id).status)
            assertEquals(code, models.stateOf(asset.id).error)
            // A failed check leaves neither the part file nor the final file behind.
            assertFalse(File(models.modelsDir, asset.fileName + ".part").exists() || File(models.modelsDir, asset.fileName).exists())
            // deleteModel still reports true for a FAILED row and resets it to NONE.
            assertTrue(models.deleteModel(asset.id))
            assertEquals(ModelStatus.NONE, models.stateOf(asset.id).status)
        }
    }
}

package com.quatano.android.common.utils.aisubtitle

import android.content.Context
import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and stores the on-device AI models under `filesDir/ai_models`:
 *  - resumable HTTP Range downloads into `<fileName>.part`, renamed on success;
 *  - available-space check plus a margin before starting ([SPACE_MARGIN_BYTES]);
 *  - PAUSED detection = .part file exists but not in progress;
 *  - deletion blocked while a model is marked in use or still downloading.
 *
 * Failures publish error codes ([ModelEntry.error]); download problems are logged to logcat
 * under tag `AiModel`.
 */
class ModelManager(
    context: Context,
    private val http: OkHttpClient,
) {
    val modelsDir: File = File(context.filesDir, "ai_models")

    enum class ModelStatus { NONE, DOWNLOADING, PAUSED, READY, FAILED }

    data class ModelEntry(
        val id: String,
        val status: ModelStatus,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = 0L,
        /** One of: network / http_error / size_mismatch / checksum_mismatch / no_space / unknown */
        val error: String? = null,
        /** Transient; only meaningful while DOWNLOADING. */
        val speedBytesPerSec: Long = 0L,
        /** Estimated seconds remaining; -1 when unknown (no speed sample yet / unknown total). */
        val etaSec: Long = -1L,
    ) {
        /**
         * Returns -1 when the total is unknown; percent then shows 0.
         */
        val fraction: Float get() = if (totalBytes > 0) (downloadedBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f) else -1f
        val percent: Int get() = if (fraction < 0) 0 else (fraction * 100).toInt().coerceIn(0, 100)
    }

    class ModelException(val code: String, val detail: String) : Exception(detail)

    private val _states = MutableStateFlow<Map<String, ModelEntry>>(emptyMap())
    val states: StateFlow<Map<String, ModelEntry>> = _states

    /** Per-model locks so two callers never write the same .part concurrently. */
    private val locks = HashMap<String, Mutex>()

    /** Model ids currently marked in use by callers; these can't be deleted. */
    private val inUse = LinkedHashSet<String>()

    /** id → (lastSampleMillis, lastSampleDownloadedBytes) for the rolling speed/ETA estimate. */
    private val speedSamples = HashMap<String, Pair<Long, Long>>()

    init {
        // The initial state comes from disk: a complete file is READY, and a non-empty part is
        // PAUSED.
        refreshStates()
    }

    fun stateOf(id: String): ModelEntry = _states.value[id] ?: ModelEntry(id, ModelStatus.NONE)

    fun isReady(id: String): Boolean {
        val asset = ModelRegistry.byId(id) ?: return false
        val f = File(modelsDir, asset.fileName)
        return f.isFile && f.length() == asset.sizeBytes
    }

    fun fileFor(id: String): File? {
        val asset = ModelRegistry.byId(id) ?: return null
        val f = File(modelsDir, asset.fileName)
        return if (f.isFile && f.length() == asset.sizeBytes) f else null
    }

    /** Marks a model as in use (or no longer in use) so it can't be deleted meanwhile. */
    fun addInUse(id: String) { synchronized(inUse) { inUse += id } }
    fun removeInUse(id: String) { synchronized(inUse) { inUse -= id } }

    fun isDownloading(id: String): Boolean = stateOf(id).status == ModelStatus.DOWNLOADING

    /**
     * Request cancellation of an in-flight [download] for [id]. Cooperative: the streaming loop
     * checks a per-id flag each chunk and bails on its next read, keeping the partial .part for
     * resume. If nothing is running, the flag stays set until the next download of that id.
     */
    fun cancelDownload(id: String) { cancelledIds.add(id) }

    // Model ids whose download the user asked to stop (consumed by takeCancelled).
    private val cancelledIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * Remove-and-report: a pending request is consumed once, so it stops exactly one download
     * loop.
     */
    private fun takeCancelled(id: String): Boolean = cancelledIds.remove(id)

    /**
     * Ensure [id] is fully downloaded (verified if a checksum is set); download with resume if
     * needed. Single-flight per id. Suspend-friendly; runs on IO.
     */
    suspend fun ensureDownloaded(id: String): File = withContext(Dispatchers.IO) {
        val asset = ModelRegistry.byId(id)
            ?: throw ModelException("registry_missing", "unknown model id: $id")
        val final = File(modelsDir, asset.fileName)
        // Fast path without taking the lock when the verified file already exists.
        if (final.isFile && final.length() == asset.sizeBytes) return@withContext final

        // The map of mutexes is guarded by the monitor. Each id keeps its mutex, so later callers
        // serialize on the same one.
        val lock = synchronized(locks) { locks.getOrPut(id) { Mutex() } }
        lock.withLock {
            // Re-check after acquiring (another caller may have finished).
            if (final.isFile && final.length() == asset.sizeBytes) return@withContext final
            download(asset, final)
        }
    }

    /**
     * Ensure the ASR model and the VAD model are downloaded, returning (asr, vad) files.
     * The VAD file is null when it fails to download.
     */
    suspend fun ensureAsrBundle(asrId: String): Pair<File, File?> {
        val asr = ensureDownloaded(asrId)
        // Only ModelException is swallowed; cancellation still propagates.
        val vad = try { ensureDownloaded("asr-vad") } catch (e: ModelException) { null }
        return asr to vad
    }

    /**
     * Delete a model's files. Blocked (returns false) while it's in use or still downloading.
     * Returns true when the model file is gone afterwards or something was deleted.
     */
    fun deleteModel(id: String): Boolean {
        if (id in inUseSet()) return false
        if (stateOf(id).status == ModelStatus.DOWNLOADING) return false
        val asset = ModelRegistry.byId(id) ?: return false
        var ok = false
        File(modelsDir, asset.fileName).let { if (it.exists()) ok = it.delete() }
        File(modelsDir, asset.fileName + ".part").let { if (it.exists()) ok = it.delete() || ok }
        _states.update { it - id }
        refreshStates()
        // Also true when nothing existed to delete.
        return ok || !File(modelsDir, asset.fileName).exists()
    }

    /** True if there is enough free space (+margin) to fetch [neededBytes]. */
    fun hasEnoughSpace(neededBytes: Long): Boolean {
        runCatching { modelsDir.mkdirs() }
        // If the free space can't be read, allow the download rather than failing the caller.
        val avail = runCatching { StatFs(modelsDir.absolutePath).availableBytes }.getOrNull() ?: return true
        // For example, needing 300 MB requires at least 800 MB free.
        return avail >= neededBytes + SPACE_MARGIN_BYTES
    }

    private fun inUseSet(): Set<String> = synchronized(inUse) { inUse.toSet() }

    private fun refreshStates() {
        val map = LinkedHashMap<String, ModelEntry>()
        for (a in ModelRegistry.assets.values) {
            val final = File(modelsDir, a.fileName)
            map[a.id] = when {
                final.isFile && final.length() == a.sizeBytes -> ModelEntry(a.id, ModelStatus.READY, a.sizeBytes, a.sizeBytes)
                // In-memory DOWNLOADING and FAILED entries survive a refresh, so deleting another
                // model doesn't wipe live progress or an error code.
                _states.value[a.id]?.status == ModelStatus.DOWNLOADING -> _states.value[a.id]!!
                _states.value[a.id]?.status == ModelStatus.FAILED -> _states.value[a.id]!!
                File(modelsDir, a.fileName + ".part").let { it.isFile && it.length() > 0 } ->
                    ModelEntry(a.id, ModelStatus.PAUSED, File(modelsDir, a.fileName + ".part").length(), a.sizeBytes)
                // The entry was PAUSED but its part is now gone (deleted), so it falls back to
                // NONE.
                _states.value[a.id]?.status == ModelStatus.PAUSED ->
                    ModelEntry(a.id, ModelStatus.NONE)
                else -> ModelEntry(a.id, ModelStatus.NONE)
            }
        }
        _states.value = map
    }

    private fun mark(
        id: String,
        status: ModelStatus,
        downloaded: Long = 0L,
        total: Long = 0L,
        error: String? = null,
    ) {
        // Throughput/ETA only matter for a live DOWNLOADING progress feed. Compute the rolling
        // estimate there; every other transition drops the speed sample and gets zeroed speed/eta.
        if (status != ModelStatus.DOWNLOADING) {
            synchronized(speedSamples) { speedSamples.remove(id) }
            _states.update { it + (id to ModelEntry(id, status, downloaded, total, error)) }
            return
        }
        val now = System.currentTimeMillis()
        val (speed, _) = synchronized(speedSamples) {
            val prev = speedSamples[id]
            if (prev == null) {
                speedSamples[id] = now to downloaded
                // The first sample has no baseline, so it reports speed 0 and an unknown ETA.
                return@synchronized 0L to -1L
            }
            val (prevTime, prevBytes) = prev
            val dt = now - prevTime
            // Only roll the window at the sample interval so the displayed rate doesn't jitter every
            // callback; in between, reuse the last speed computed at the last window boundary.
            if (dt < SPEED_SAMPLE_MS) {
                // Inside the window the previous speed is reused. The baseline is kept, so the
                // next rate covers the full interval.
                return@synchronized (_states.value[id]?.speedBytesPerSec ?: 0L) to -1L
            }
            val dBytes = downloaded - prevBytes
            // For example, 2,097,152 bytes over 1000 ms gives 2,097,152 B/s. A negative delta, as
            // after a restart from 0, yields 0 instead of a negative rate.
            val bps = if (dt > 0 && dBytes >= 0) dBytes * 1000 / dt else 0L
            speedSamples[id] = now to downloaded
            bps to -1L
        }
        // For example, total 100 MB, downloaded 60 MB and speed 2 MB/s give an ETA of 20 s.
        // Without a speed or a known total, the ETA is -1.
        val eta = if (speed > 0 && total > downloaded) (total - downloaded) / speed else -1L
        _states.update { it + (id to ModelEntry(id, status, downloaded, total, error, speed, eta)) }
    }

    // ---- download core ----------------------------------------------------------------------

    private suspend fun download(asset: ModelAsset, finalFile: File): File {
        runCatching { modelsDir.mkdirs() }
        val part = File(modelsDir, asset.fileName + ".part")
        // Reset a stale part at or above advertised size (corrupt/partial or unverified).
        if (part.isFile && part.length() >= asset.sizeBytes) part.delete()
        var already = if (part.isFile) part.length() else 0L
        val remaining = asset.sizeBytes - already
        if (!hasEnoughSpace(remaining)) {
            mark(asset.id, ModelStatus.FAILED, already, asset.sizeBytes, "no_space")
            throw ModelException("no_space", "insufficient storage: need $remaining + margin, available ${
                runCatching { StatFs(modelsDir.absolutePath).availableBytes }.getOrNull() ?: -1L}")
        }
        mark(asset.id, ModelStatus.DOWNLOADING, already, asset.sizeBytes)

        return try {
            val req = Request.Builder().url(asset.downloadUrl).apply { if (already > 0) header("Range", "bytes=$already-") }.build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.e("AiModel", "http_error id=${asset.id} code=${resp.code} url=${asset.downloadUrl}")
                    throw ModelException("http_error", "HTTP ${resp.code} for ${asset.downloadUrl}")
                }
                val body = resp.body ?: throw ModelException("http_error", "empty body")
                // 206 → resume honored; 200 + existing part → server ignored Range, start over.
                val resuming = already > 0 && resp.code == 206
                if (already > 0 && resp.code == 200) part.delete()
                if (!resuming && part.exists()) part.delete()
                if (!resuming) already = 0L
                var written = already
                // The part is opened in append mode only when resuming; otherwise it is truncated.
                // Appending a full 200 body onto old bytes would produce a file longer than
                // sizeBytes.
                body.byteStream().use { ins ->
                    FileOutputStream(part, resuming).use { out ->
                        val buf = ByteArray(128 * 1024)
                        var lastProgressMs = 0L
                        while (true) {
                            coroutineContext.ensureActive()
                            // A user-requested pause/cancel stops the stream right here; the
                            // partial .part is kept for resume.
                            if (takeCancelled(asset.id)) {
                                // This is the same type the catch below handles, so a user pause
                                // ends as PAUSED with the part kept. It does not become FAILED or
                                // "unknown".
                                throw CancellationException("user paused download: ${asset.id}")
                            }
                            val n = ins.read(buf); if (n < 0) break
                            out.write(buf, 0, n); written += n
                            val now = System.currentTimeMillis()
                            // The timer starts at 0, so the first chunk always publishes progress.
                            // The clamp keeps fraction at or below 1 if the server sends extra
                            // bytes.
                            if (now - lastProgressMs >= PROGRESS_THROTTLE_MS) { mark(asset.id, ModelStatus.DOWNLOADING, written.coerceAtMost(asset.sizeBytes), asset.sizeBytes); lastProgressMs = now }
                        }
                        // Forces the written bytes to disk before the length and checksum checks
                        // read the file.
                        out.fd.sync()
                    }
                }
                Log.i("AiModel", "stream_end id=${asset.id} written=$written expected=${asset.sizeBytes} appending=$resuming")
                // Checks the real file length rather than the running counter, so an appended
                // resume is verified as a whole.
                if (part.length() != asset.sizeBytes) {
                    Log.e("AiModel", "size_mismatch id=${asset.id} expected=${asset.sizeBytes} actual=${part.length()}")
                    part.delete()
                    throw ModelException("size_mismatch", "expected ${asset.sizeBytes} bytes, got ${part.length()}")
                }
                asset.sha256?.let { expected ->
                    val actual = fileSha256(part)
                    if (actual == null || !actual.equals(expected, ignoreCase = true)) {
                        Log.e("AiModel", "checksum_mismatch id=${asset.id} expected=${asset.sha256} actual=$actual")
                        part.delete(); throw ModelException("checksum_mismatch", "sha256 mismatch: expected ${asset.sha256}, got $actual")
                    }
                }
                if (finalFile.exists()) finalFile.delete()
                if (!part.renameTo(finalFile)) {
                    // If rename fails, it falls back to copy-then-delete so the part never
                    // survives as the only copy.
                    part.copyTo(finalFile, overwrite = true); part.delete()
                }
            }
            mark(asset.id, ModelStatus.READY, asset.sizeBytes, asset.sizeBytes)
            finalFile
        } catch (e: CancellationException) {
            mark(asset.id, ModelStatus.PAUSED, part.length(), asset.sizeBytes)
            throw e
        } catch (e: ModelException) {
            mark(asset.id, ModelStatus.FAILED, part.length(), asset.sizeBytes, e.code); throw e
        } catch (e: IOException) {
            mark(asset.id, ModelStatus.FAILED, part.length(), asset.sizeBytes, "network")
            // I/O errors, including socket failures mid-stream, are reported as "network".
            throw ModelException("network", e.message ?: "download io error")
        } catch (e: Exception) {
            mark(asset.id, ModelStatus.FAILED, part.length(), asset.sizeBytes, "unknown")
            throw ModelException("unknown", e.message ?: "download failed")
        }
    }

    companion object {
        const val SPACE_MARGIN_BYTES = 500L * 1024 * 1024 // 500 MB headroom beyond the model size
        private const val PROGRESS_THROTTLE_MS = 300L
        private const val SPEED_SAMPLE_MS = 1000L
    }
}

/*
 * Downloads video URLs into local files with OkHttp and tracks every task in a StateFlow list,
 * saving the incomplete ones as JSON in preferences so they can be restored as PAUSED after a
 * restart. enqueue creates a task and calls start, which launches a coroutine running download;
 * that streams into a ".part" file through downloadRangeToFile, pushes progress into the flow, and
 * hands off to finish, which renames the file and marks the task COMPLETED. The jobs map holds the
 * coroutine for each task id, so pause and cancel can stop it, and resumeForBackground registers
 * the WorkManager worker's coroutine there too. State changes go through mark, usually followed by
 * persistMeta.
 */
package com.quatano.android.download

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.quatano.android.data.model.VideoData
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.protocol.clouddrive.CloudDriveFailure
import com.quatano.android.protocol.clouddrive.cloudFailureReason
import com.quatano.android.protocol.clouddrive.failureFromHttp
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class OkHttpDownloadManager(
    private val context: Context,
    private val http: OkHttpClient,
    private val prefs: AppPreferences,
    private val onTaskCompleted: suspend (DownloadTask) -> Unit = {},
) : DownloadManager {

    // SupervisorJob keeps one failed download coroutine from cancelling the others or the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<Long, Job>()
    private val lastId = AtomicLong(0L)
    private val json = Json { ignoreUnknownKeys = true }

    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    override val tasks: StateFlow<List<DownloadTask>> = _tasks

    // read fresh from prefs on every access
    private val downloadDir: File
        get() {
            // Blocks the calling thread on the preference flow; a non-blank value wins, otherwise
            // the app-specific external Downloads folder is used, or internal files when that is
            // unavailable (null).
            val custom = runBlocking { prefs.downloadDir.first() }
            if (custom.isNotBlank()) return File(custom).also { runCatching { it.mkdirs() } }
            return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.apply { mkdirs() }
                ?: context.filesDir
        }

    override val downloadRootPath: String get() = downloadDir.absolutePath

    init { restorePending() }

    private fun restorePending() {
        // Runs during construction, so tasks from the previous process appear before any enqueue
        // call; undecodable JSON is treated as an empty list.
        val raw = runBlocking { prefs.pendingDownloads.first() }
        if (raw.isBlank() || raw == "[]") return
        val restored = runCatching {
            json.decodeFromString(ListSerializer(DownloadTask.serializer()), raw)
        }.getOrDefault(emptyList())
        val incomplete = restored
            .filter { it.state != DownloadState.COMPLETED }
            .map { it.copy(state = DownloadState.PAUSED) }
        if (incomplete.isNotEmpty()) _tasks.value = incomplete
    }

    override suspend fun enqueue(video: VideoData, url: String): Long {
        if (url.isBlank()) return -1L
        // local files need no download
        if (url.startsWith("file://") || url.startsWith("/")) return -1L

        // reuse an existing incomplete task for the same video
        val existing = _tasks.value.firstOrNull { it.videoId == video.id }
        // Only the first task for this video is checked; PAUSED, FAILED or PENDING tasks are
        // restarted, while a COMPLETED one falls through and a fresh task is created.
        if (existing != null && existing.state != DownloadState.COMPLETED) {
            resume(existing.id)
            return existing.id
        }

        val dir = downloadDir
        // The file is named after the video id, e.g. video 42 with ".../clip.webm?t=1" becomes
        // "42.webm".
        val fileName = "${video.id}.${extOf(url)}"
        val target = File(dir, fileName)
        // The id comes from the clock, in milliseconds, raised past the last id handed out.
        val id = lastId.updateAndGet { prev -> maxOf(prev + 1, System.currentTimeMillis()) }
        val task = DownloadTask(
            id = id,
            videoId = video.id,
            title = video.title,
            url = url,
            targetFile = target.absolutePath,
            state = DownloadState.PENDING,
        )
        // The task must be in the list before start, because mark and download look it up by id.
        _tasks.update { it + task }
        persistMeta()
        start(task)
        // also schedule a background continuation
        scheduleBackground(id)
        return id
    }

    /** Schedules DownloadWorker (network + not-low-battery) as background backstop. */
    private fun scheduleBackground(taskId: Long) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setInputData(Data.Builder().putLong("task_id", taskId).build())
            .setConstraints(constraints)
            .build()
        // The unique name is derived from the task id, and REPLACE means enqueuing the same id
        // again swaps out any earlier request instead of adding a second one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            DownloadWorker.uniqueName(taskId), ExistingWorkPolicy.REPLACE, request,
        )
    }

    override suspend fun pause(taskId: Long) {
        // Cancelling the job makes download rethrow CancellationException, so the task is not
        // marked FAILED on the way out.
        jobs.remove(taskId)?.cancel()
        mark(taskId) { it.copy(state = DownloadState.PAUSED) }
        persistMeta()
    }

    override suspend fun resume(taskId: Long) {
        val task = _tasks.value.firstOrNull { it.id == taskId } ?: return
        start(task)
    }

    override fun cancel(taskId: Long) {
        jobs.remove(taskId)?.cancel()
        val task = _tasks.value.firstOrNull { it.id == taskId }
        // Only the partial file is removed; a finished target file is left on disk.
        if (task != null) File(task.targetFile + ".part").delete()
        _tasks.update { list -> list.filterNot { it.id == taskId } }
        persistMeta()
    }

    override fun getCompletedFiles(): List<String> =
        _tasks.value.filter { it.state == DownloadState.COMPLETED }.map { it.targetFile }

    override fun isDownloaded(videoId: Long): Boolean =
        _tasks.value.any { it.videoId == videoId && it.state == DownloadState.COMPLETED }

    private fun start(task: DownloadTask) {
        // Guards against two coroutines writing the same ".part" file, including a running worker
        // coroutine registered by resumeForBackground.
        if (jobs[task.id]?.isActive == true) return
        mark(task.id) { it.copy(state = DownloadState.RUNNING) }
        val job = scope.launch {
            try {
                download(task.id)
            } catch (e: CancellationException) {
                // Rethrown so a cancel from pause or cancel ends the coroutine instead of being
                // recorded as a failure.
                throw e
            } catch (e: Exception) {
                mark(task.id) { it.copy(state = DownloadState.FAILED) }
                persistMeta()
            }
        }
        jobs[task.id] = job
    }

    private suspend fun download(taskId: Long) {
        // first throws if the task was removed meanwhile; start then catches it and the mark does
        // nothing.
        val task = _tasks.value.first { it.id == taskId }
        val part = File(task.targetFile + ".part")
        val result = runCatching {
            downloadRangeToFile(
                http,
                task.url,
                part,
                { downloaded, total ->
                    _tasks.update { list ->
                        list.map {
                            // The first callback only updates memory; the second one, persistMeta,
                            // writes to preferences.
                            if (it.id == taskId) it.copy(downloadedBytes = downloaded, totalBytes = total) else it
                        }
                    }
                },
                { persistMeta() },
            )
        }
        // The final size comes from the partial file on disk, not from the reported total.
        if (result.isSuccess) finish(taskId, part.length())
        result.exceptionOrNull()?.let { err ->
            if (err is CancellationException) throw err
            val failure: CloudDriveFailure
            val reason: String
            if (err is DownloadHttpException) {
                // HTTP status codes map to a cloud-drive failure kind and its message; any other
                // error is treated as a network failure with the exception message or a fixed
                // fallback text.
                failure = failureFromHttp(err.code)
                reason = cloudFailureReason(failure)
            } else {
                failure = CloudDriveFailure.Network
                reason = err.message ?: "下载失败"
            }
            mark(taskId) { it.copy(state = DownloadState.FAILED, failureReason = reason, cloudFailure = failure) }
            persistMeta()
        }
    }

    /**
     * Runs [download] directly in the caller's coroutine, for use by [DownloadWorker].
     * Returns `false` for an unknown task and `true` when the task is already running or
     * [download] returns normally. If [download] throws, returns whether the task is COMPLETED;
     * cancellation is rethrown after a RUNNING task is marked PAUSED.
     */
    suspend fun resumeForBackground(taskId: Long): Boolean {
        val task = _tasks.value.firstOrNull { it.id == taskId } ?: return false
        if (task.state == DownloadState.RUNNING) return true // already in-flight
        val job = currentCoroutineContext()[Job]
        return try {
            mark(taskId) { it.copy(state = DownloadState.RUNNING) }
            // Registering the caller's job lets pause and cancel stop the worker and makes start
            // skip launching a duplicate.
            if (job != null) jobs[taskId] = job
            download(taskId)
            true
        } catch (e: CancellationException) {
            // Only a RUNNING task becomes PAUSED, so a state already set by download is kept.
            mark(taskId) { if (it.state == DownloadState.RUNNING) it.copy(state = DownloadState.PAUSED) else it }
            persistMeta()
            throw e
        } catch (_: Exception) {
            _tasks.value.firstOrNull { it.id == taskId }?.state == DownloadState.COMPLETED
        } finally {
            // The two-argument remove only drops the entry if it still maps to this job, leaving
            // any newer job from start in place.
            if (job != null) jobs.remove(taskId, job)
        }
    }

    private fun finish(taskId: Long, finalSize: Long) {
        val task = _tasks.value.firstOrNull { it.id == taskId } ?: return
        val target = File(task.targetFile)
        val part = File(task.targetFile + ".part")
        runCatching {
            // An old file at the target path is deleted first so the rename can take its place.
            if (target.exists()) target.delete()
            part.renameTo(target)
        }
        jobs.remove(taskId)
        mark(taskId) { it.copy(state = DownloadState.COMPLETED, downloadedBytes = finalSize) }
        persistMeta()
        // notify caller
        scope.launch {
            runCatching { onTaskCompleted(task) }.onFailure { e ->
                Log.w("OkHttpDownload", "onTaskCompleted failed: ${e.message}")
            }
        }
    }

    private fun persistMeta() {
        // COMPLETED tasks are never written, so after a restart only incomplete downloads come
        // back.
        val pending = _tasks.value.filter { it.state != DownloadState.COMPLETED }
        runCatching {
            // Blocks the calling thread until the preference write ends; write errors are
            // swallowed.
            runBlocking {
                prefs.setPendingDownloads(
                    json.encodeToString(ListSerializer(DownloadTask.serializer()), pending),
                )
            }
        }
    }

    private fun mark(taskId: Long, transform: (DownloadTask) -> DownloadTask) {
        // update retries the transform if another thread changed the list meanwhile, so concurrent
        // progress and state changes are not lost.
        _tasks.update { list -> list.map { if (it.id == taskId) transform(it) else it } }
    }

    private fun extOf(url: String): String {
        // Takes the part after the last dot of the last path segment, ignoring the query; with no
        // dot it defaults to "mp4", and a name ending in "." gives a blank result that ifBlank
        // replaces with "mp4".
        val tail = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4")
        return tail.ifBlank { "mp4" }
    }
}

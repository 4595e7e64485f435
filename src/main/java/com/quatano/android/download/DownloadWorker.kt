package com.quatano.android.download

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quatano.android.AVPlayerApplication

/**
 * 后台下载 Worker — 通过 WorkManager 在后台继续执行下载任务。
 *
 * 使用 [OkHttpDownloadManager] 执行实际下载。
 */
class DownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing key reads as -1; returning success stops retries of input that can never run.
        val taskId = inputData.getLong(KEY_TASK_ID, -1L)
        if (taskId < 0) return Result.success() // 无效 task ID

        val container = (applicationContext as? AVPlayerApplication)?.container
            ?: return Result.failure()

        val downloadManager = container.downloadManager
        // Only OkHttpDownloadManager can resume in the background; other managers end as success
        // so WorkManager never retries.
        if (downloadManager !is OkHttpDownloadManager) return Result.success()

        // 委托给 OkHttpDownloadManager 处理实际下载
        return try {
            downloadManager.resumeForBackground(taskId)
            // A failed download is recorded on the task, not thrown, so it also asks for a retry.
            if (downloadManager.tasks.value.firstOrNull { it.id == taskId }?.state == DownloadState.FAILED) Result.retry()
            else Result.success()
        } catch (e: Exception) {
            // Any exception asks WorkManager to reschedule this task.
            Result.retry()
        }
    }

    companion object {
        const val KEY_TASK_ID = "task_id"

        /**
         * 指定 taskId 对应的 unique work 名称。
         */
        internal fun uniqueName(taskId: Long): String = "background_download_$taskId"
    }
}

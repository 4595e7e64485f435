/*
 * Contract for a download queue whose live tasks are observed through a StateFlow; enqueue returns
 * the id that pause, resume and cancel take.
 */
package com.quatano.android.download

import com.quatano.android.data.model.VideoData
import kotlinx.coroutines.flow.StateFlow

interface DownloadManager {
    val downloadRootPath: String

    val tasks: StateFlow<List<DownloadTask>>
    suspend fun enqueue(video: VideoData, url: String): Long
    /** 断点暂停，之后可 [resume]。 */
    suspend fun pause(taskId: Long)
    /** 从上次断点继续下载。 */
    suspend fun resume(taskId: Long)
    fun cancel(taskId: Long)
    fun isDownloaded(videoId: Long): Boolean
    fun getCompletedFiles(): List<String>
}

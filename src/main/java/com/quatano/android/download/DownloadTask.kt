package com.quatano.android.download

import com.quatano.android.protocol.clouddrive.CloudDriveFailure
import kotlinx.serialization.Serializable

/**
 * 下载任务。
 *
 * @property id 任务 ID
 * @property videoId 关联的视频 ID
 * @property title 视频标题 (展示用)
 * @property url 下载地址
 * @property targetFile 目标文件路径
 * @property state 当前状态
 * @property downloadedBytes 已下载字节数
 * @property totalBytes 总字节数
 * @property failureReason 失败原因描述
 * @property cloudFailure 云端错误码
 */
@Serializable
data class DownloadTask(
    val id: Long,
    val videoId: Long,
    val title: String = "",
    val url: String,
    val targetFile: String,
    val state: DownloadState = DownloadState.PENDING,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val failureReason: String = "",
    val cloudFailure: CloudDriveFailure = CloudDriveFailure.None,
)

package com.quatano.android.protocol.clouddrive

import okhttp3.Response

/**
 * 网盘协议适配器接口 —— 统一列目录 / Range 取流 / 凭证探测。
 * CloudDriveRegistry 按 protocol 字符串路由到对应实现。
 */
interface CloudDriveAdapter {
    /** protocol 字符串(如 "Pan115"),与 CloudDriveRegistry 的路由键一致。 */
    val protocol: String

    /** 列一层目录;失败返 null。 */
    suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>?

    /** 打开上游从 start 到 end 的 Range 流 GET(含取直链)。 */
    fun blockingOpenRange(
        session: CloudDriveSession,
        fileId: String,
        start: Long,
        end: Long,
    ): Response?

    /** 该网盘形态的视频后缀判定。 */
    fun isVideoFile(name: String): Boolean

    /**
     * 取该文件**权威**文件大小,取不到返 [fallback]。默认实现直接返回 [fallback]。
     */
    suspend fun getAuthoritativeSize(session: CloudDriveSession, fileId: String, fallback: Long): Long =
        fallback

    /** 该网盘展示用的显示名。 */
    val displayName: String

    /**
     * **探测**当前凭证可用性。true=有效、false=失效需重登。
     */
    suspend fun testConnection(session: CloudDriveSession): Boolean

    /** 最近一次取流失败的分类;默认 None。 */
    val lastFailure: CloudDriveFailure get() = CloudDriveFailure.None

    /** 最近一次状态/错误消息。 */
    val lastStatus: String
}

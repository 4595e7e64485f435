package com.quatano.android.player

/**
 * 视频轨道详细信息。
 * 未知字段保留占位值（-1 或空字符串）。
 */
data class VideoTrackDetail(
    val codec: String = "",
    val profile: String = "",
    val level: Int = -1,
    val width: Int = -1,
    val height: Int = -1,
    val aspect: String = "",
    val interlaced: Int = -1,
    val fps: Double = -1.0,
    val bitrate: Double = -1.0,
    val dynamicRange: String = "",
    val colorPrimaries: String = "",
    val colorSpace: String = "",
    val colorTransfer: String = "",
    val bitDepth: Int = -1,
    val pixelFormat: String = "",
    val refFrames: Int = -1,
)

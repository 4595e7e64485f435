package com.quatano.android.data.metadata

/** 解析出的视频信息 */
data class ParsedVideoInfo(
    val title: String = "",
    val year: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val isTv: Boolean = false,
    val isValidFormat: Boolean = false,
)

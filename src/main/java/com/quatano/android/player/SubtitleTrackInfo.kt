/*
 * Holds one subtitle track's metadata and derives a display label, preferring the name, then the
 * codec, then the index.
 */
package com.quatano.android.player

/**
 * 字幕轨道信息。
 */
data class SubtitleTrackInfo(
    val index: Int,
    val name: String,
    val language: String = "und",
    val codec: String = "",
    val bitrate: Long = 0L,
    val isDefault: Boolean? = null,
    val isForced: Boolean? = null,
    // 字幕轨道 id；-1=未设置
    val id: Int = -1,
) {
    /**
     * Blank name and codec at index 0 give "字幕 1", because the index counts from zero.
     */
    val displayName: String
        get() = when {
            name.isNotBlank() -> name
            codec.isNotBlank() -> "字幕 $codec"
            else -> "字幕 ${index + 1}"
        }
}

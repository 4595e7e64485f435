/*
 * Immutable description of one audio track for display and selection, with defaults for fields a
 * source may not report.
 */
package com.quatano.android.player

data class AudioTrackInfo(
    val index: Int,
    val title: String,
    val language: String = "und",
    val codec: String = "",
    val channels: Int = 0,
    val bitrate: Long = 0,
    val sampleRate: Int = 0,
    val bitDepth: Int = 0,
    val channelLayout: String = "",
    val isDefault: Boolean? = null,
    // 该音轨是否受支持，默认 true。
    val supported: Boolean = true,
) {
    /**
     * A blank title falls back to a 1-based number, so index 0 gives "音轨 1".
     */
    val displayName: String
        get() = title.ifBlank { "音轨 ${index + 1}" }
}

package com.quatano.android.protocol.clouddrive

/**
 * Data class, so equality compares all four fields, including playUrl.
 */
data class GuangYaPanVideoRef(
    val id: String,
    val name: String,
    val fileSize: Long,
    val playUrl: String,
)

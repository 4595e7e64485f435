package com.quatano.android.common.utils.cast

/**
 * 停止投屏结果：是否成功以及停止时的播放位置。
 */
data class StopCastingResult(
    val ok: Boolean,
    val position: Long
)

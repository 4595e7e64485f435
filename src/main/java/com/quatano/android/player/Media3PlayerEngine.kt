package com.quatano.android.player

import androidx.media3.common.C

/** 长宽比标签：width×height 经 ratio 横向拉伸后约分。 */
internal fun aspectLabel(width: Int, height: Int, ratio: Float): String {
    if (width <= 0 || height <= 0) return ""
    // The stretched width is truncated, and a floor of 1 keeps the gcd loop and division valid.
    // E.g. 1920×1080 at ratio 1.0 has gcd 120, giving 16:9.
    val au = (width * ratio).toInt().coerceAtLeast(1)
    var gcd = 1
    run {
        var a = au
        var b = height
        while (b != 0) {
            val t = a % b
            a = b
            b = t
        }
        gcd = a
    }
    val w = au / gcd
    val h = height / gcd
    return "$w:$h"
}

/** 色彩空间常量转为可读标签。 */
internal fun colorSpaceLabel(v: Int): String = when (v) {
    C.COLOR_SPACE_BT709 -> "BT.709"
    C.COLOR_SPACE_BT601 -> "BT.601"
    C.COLOR_SPACE_BT2020 -> "BT.2020"
    else -> "Space($v)"
}

internal fun colorTransferLabel(v: Int): String = when (v) {
    C.COLOR_TRANSFER_SDR -> "SDR"
    C.COLOR_TRANSFER_GAMMA_2_2 -> "gamma 2.2"
    C.COLOR_TRANSFER_ST2084 -> "PQ"
    C.COLOR_TRANSFER_HLG -> "HLG"
    else -> "Transfer($v)"
}

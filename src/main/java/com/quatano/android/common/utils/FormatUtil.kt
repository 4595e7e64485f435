/*
 * Turns durations, byte counts, speeds and second counts into display strings, where formatSpeed
 * reuses formatSize and formatEta takes its unit labels from the caller.
 */
package com.quatano.android.common.utils

import java.util.Locale

/** 通用格式化（时长 / 文件大小 / 速度 / ETA）。 */
object FormatUtil {
    fun formatDuration(ms: Long): String {
        // Negative input counts as zero, so 3,725,000 ms gives "1:02:05" and 65,000 ms gives
        // "1:05".
        val totalSec = (ms.coerceAtLeast(0)) / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
    }

    fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var idx = 0
        // Divides by 1024 until below 1024 or at TB, so 1,572,864 gives "1.5 MB".
        while (size >= 1024 && idx < units.lastIndex) {
            size /= 1024.0
            idx++
        }
        return if (idx == 0) "$bytes ${units[idx]}" else "%.1f %s".format(Locale.US, size, units[idx])
    }

    /** 格式化下载速度：bytes/sec → "1.2 MB/s" */
    fun formatSpeed(bytesPerSec: Long): String {
        // Zero or a negative speed gives an empty string, unlike formatSize's "0 B".
        if (bytesPerSec <= 0) return ""
        return formatSize(bytesPerSec) + "/s"
    }

    /** 格式化 ETA：秒数 → 调用方注入的可读文本 */
    fun formatEta(
        sec: Long,
        secUnit: String,
        minUnit: String,
        hourUnit: String,
    ): String {
        if (sec < 0) return ""
        return when {
            // Only 0 reaches this branch, since sec is whole and non-negative here.
            sec < 1 -> "<1$secUnit"
            sec < 60 -> "${sec}$secUnit"
            sec < 3600 -> {
                val m = sec / 60
                val s = sec % 60
                // With units "s" and "m", 125 gives "2m5s", and zero seconds are dropped.
                if (s > 0) "$m$minUnit${s}$secUnit" else "$m$minUnit"
            }
            else -> {
                val h = sec / 3600
                val m = (sec % 3600) / 60
                // Seconds are discarded past an hour, so 3725 shows only 1 hour 2 minutes.
                if (m > 0) "$h$hourUnit${m}$minUnit" else "$h$hourUnit"
            }
        }
    }
}

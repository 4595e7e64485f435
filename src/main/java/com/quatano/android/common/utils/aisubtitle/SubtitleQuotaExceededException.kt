package com.quatano.android.common.utils.aisubtitle

/**
 * 字幕配额超限。
 */
class SubtitleQuotaExceededException(
    val used: Int,
    val limit: Int
) : Exception("subtitle quota exceeded ($used/$limit)")

package com.quatano.android.common.utils.aisubtitle

/**
 * 云端字幕下载结果：SRT 成品 + 识别/翻译模型标签 + 条目数 + 配额信息
 * （[charged] 是否计费，[quotaUsed] / [quotaLimit] 已用与上限）。
 */
data class CloudDownload(
    val srt: String,
    val asrLang: String,
    val asrModel: String,
    val mtModel: String?,
    val cueCount: Int,
    val charged: Boolean,
    val quotaUsed: Int,
    val quotaLimit: Int,
)

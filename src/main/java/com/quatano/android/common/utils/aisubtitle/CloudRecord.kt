package com.quatano.android.common.utils.aisubtitle

/** 一个云端候选项（原文轨或翻译轨）。 */
data class CloudRecord(
    val recordId: Long,
    val asrLang: String,
    val asrModel: String,
    val asrRank: Int,
    val mtModel: String?,
    val mtRank: Int,
    val cueCount: Int,
)

package com.quatano.android.common.utils.aisubtitle

/**
 * 云端字幕拉取的结算结果：[applied] 是否成功落轨；[cloudRanks] 落轨时的云轨 rank
 * （asrRank/mtRank）；[toast] 可选的提示文案。
 */
data class CloudFetchOutcome(
    val applied: Boolean = false,
    val cloudRanks: Pair<Int, Int>? = null,
    val toast: String? = null,
)

package com.quatano.android.common.utils.aisubtitle

/** 云端查询的解析快照：是否命中 / TMDB id / 候选原文轨与翻译轨。 */
data class CloudLookup(
    val resolved: Boolean,
    val tmdbId: String,
    val originals: List<CloudRecord>,
    val translations: List<CloudRecord>,
)

/*
 * Suspends forever while collecting model states, and reports the tier's percent and detail
 * whenever its entry exists with a positive total byte count.
 */
package com.quatano.android.common.utils.aisubtitle

/** 监听单个组件下载进度 → onProgress(percent, detail)。 */
internal suspend fun AiSubtitleTaskManager.downloadBundleProgress(
    tier: String,
    onProgress: (percent: Int, detail: String) -> Unit,
): Nothing = models.states.collect { map ->
    val live = map[tier] ?: return@collect
    if (live.totalBytes > 0) onProgress(live.percent, modelDownloadDetail(live))
}

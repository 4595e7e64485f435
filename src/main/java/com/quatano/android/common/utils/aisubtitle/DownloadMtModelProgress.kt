/*
 * Collects model states forever for the fixed mt-0.6b entry, and reports its percent and detail
 * only while that entry exists with a positive total byte count.
 */
package com.quatano.android.common.utils.aisubtitle

/** "翻译模型"下载只监听 mt-0.6b 这一个 ModelManager bundle。 */
internal suspend fun AiSubtitleTaskManager.downloadMtModelProgress(
    onProgress: (percent: Int, detail: String) -> Unit,
): Nothing = models.states.collect { map ->
    val live = map["mt-0.6b"] ?: return@collect
    if (live.totalBytes > 0) onProgress(live.percent, modelDownloadDetail(live))
}

/*
 * Restarts the given video on the engine from a resolved stream URL and headers, and keeps the
 * player paused if it was paused before.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.data.db.VideoEntity
import com.quatano.android.player.Playable

/** 切换引擎重播当前视频 */
private suspend fun PlayerViewModel.switchEngine(v: VideoEntity, pos: Long, paused: Boolean) {
    val raw = if (v.videoSrc.isBlank()) v.filePath else v.videoSrc
    val streamUrl = sourceManager.resolveStreamUrl(v.sourceId, raw)
    val headers = sourceManager.resolvePlayHeaders(streamUrl)
    // A pos of zero or less falls back to resolveStartPositionUs, divided by 1000 to turn
    // microseconds into milliseconds.
    engine.play(Playable(
        url = streamUrl,
        title = v.title ?: "",
        headers = headers,
        startPositionMs = if (pos > 0) pos else resolveStartPositionUs(v) / 1000,
        autoPlay = true
    ))
    if (paused) engine.pause()
}

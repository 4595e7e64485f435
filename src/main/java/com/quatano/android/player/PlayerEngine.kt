/*
 * Defines the contract that playback engines fulfil: playback state, track lists and video details
 * as StateFlows, plus commands for surfaces, transport, tracks, subtitles and sizing. Surface
 * attachment, play, pause, resume, seek, speed, volume, track selection, subtitle import and
 * release must be implemented; the other commands default to no-ops. Two helpers map a subtitle
 * file extension to a MIME type and a channel count to a layout label.
 */
package com.quatano.android.player

import android.net.Uri
import com.quatano.android.data.prefs.CaptionStyle
import kotlinx.coroutines.flow.StateFlow

interface PlayerEngine {
    val state: StateFlow<PlayerState>
    val audioTracks: StateFlow<List<AudioTrackInfo>>
    val subtitleTracks: StateFlow<List<SubtitleTrackInfo>>
    val videoTrack: StateFlow<VideoTrackDetail>

    fun attachSurface(surface: Any?)
    fun detachSurface() {}
    fun play(playable: Playable)
    fun prewarm(playable: Playable) {}

    fun pause()
    fun resume()
    fun seekTo(positionUs: Long)
    fun setSpeed(speed: Float)
    fun setVolume(volume: Float)
    fun selectAudioTrack(index: Int?)
    fun selectSubtitleTrack(index: Int?)
    fun importExternalSubtitle(uri: Uri): Boolean
    fun reloadSubtitleTrack() {}
    fun setSubtitleStyle(style: CaptionStyle) {}
    fun setSurfaceSize(width: Int, height: Int) {}
    fun setAspect(mode: String, customPct: Float = 100f) {}
    fun setFillSurface(fill: Boolean) {}
    fun stop() {}
    fun release()
}

/**
 * Uses the text after the last dot, lowercased. With no dot or an unlisted extension it falls back
 * to SubRip, so both "a.SRT" and "a.txt" give "application/x-subrip".
 */
fun guessSubtitleMime(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
    "ass", "ssa" -> "text/x-ssa"
    "vtt" -> "text/vtt"
    "scc" -> "application/x-cc"
    else -> "application/x-subrip"
}

fun channelCountToName(ch: Int): String = when (ch) {
    1 -> "1.0"
    2 -> "2.0"
    3 -> "2.1"
    4 -> "4.0"
    5 -> "5.0"
    6 -> "5.1"
    7 -> "6.1"
    8 -> "7.1"
    10 -> "9.1"
    12 -> "11.1"
    else -> "${ch}ch"
}

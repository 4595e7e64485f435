/*
 * An immutable snapshot of playback status of the kind that engines publish through their state
 * flow. The defaults give a stopped, empty Media3 state.
 */
package com.quatano.android.player

data class PlayerState(
    val engine: String = "Media3",
    val isPlaying: Boolean = false,
    val positionUs: Long = 0,
    val durationUs: Long = 0,
    val speed: Float = 1.0f,
    val volume: Float = 1.0f,
    val bufferedPercent: Int = 0,
    val subtitleEnabled: Boolean = false,
    val selectedAudioIndex: Int = -1,
    val selectedSubtitleIndex: Int = -1,
    val error: Throwable? = null,
    val isBuffering: Boolean = false,
    val networkSpeedBps: Long = 0,
)

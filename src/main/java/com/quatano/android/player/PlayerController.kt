/*
 * Creates playback engines on demand, keeps one cached instance of each kind, and tracks which one
 * is current. The names "mpv" and "mpvnative", in any letter case, pick the mpv engine. Any other
 * name picks the Media3 engine, which plays through the shared session's ExoPlayer. releaseAll
 * frees both engines and then the session.
 */
package com.quatano.android.player

import android.content.Context

class PlayerController(
    private val context: Context,
    private val playbackSession: PlaybackSessionHolder,
    initialEngine: String = "MPV",
) {
    private var mpvEngine: MpvPlayerEngine? = null
    private var media3Engine: Media3PlayerEngine? = null

    /**
     * Runs during construction. The cache fields above are already null by then, so the default
     * "MPV" lowercases to "mpv" and builds the mpv engine at once.
     */
    var currentEngine: PlayerEngine = getEngine(initialEngine)
        private set

    fun getEngine(name: String): PlayerEngine = when (name.lowercase()) {
        "mpv", "mpvnative" -> mpvEngine ?: run {
            MpvPlayerEngine(context).also { mpvEngine = it }
        }
        else -> media3Engine ?: run {
            Media3PlayerEngine(context, playbackSession.exoPlayer).also { media3Engine = it }
        }
    }

    /** The engine switched away from is stopped, so only one engine plays. */
    fun switchTo(engineName: String): PlayerEngine {
        val next = getEngine(engineName)
        // Identity check: asking for the current engine again leaves it playing.
        if (next !== currentEngine) currentEngine.stop()
        currentEngine = next
        return currentEngine
    }

    fun prewarm(playable: Playable) {
        currentEngine.prewarm(playable)
    }

    fun releaseAll() {
        mpvEngine?.release()
        mpvEngine = null
        media3Engine?.release()
        media3Engine = null
        playbackSession.release()
    }
}

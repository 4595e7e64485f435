/*
 * Lazily builds one ExoPlayer and one MediaSession that wraps it, both on the application context.
 * Reading mediaSession forces exoPlayer to be built first.
 */
package com.quatano.android.player

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

class PlaybackSessionHolder(context: Context) {
    val exoPlayer: ExoPlayer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ExoPlayer.Builder(context.applicationContext).build()
    }

    val mediaSession: MediaSession by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MediaSession.Builder(context.applicationContext, exoPlayer).build()
    }

    @Volatile
    private var released = false

    fun release() {
        // The flag turns repeat calls into no-ops. Each release is wrapped separately, so a
        // failing session release still lets the player release.
        if (released) return
        released = true
        runCatching { mediaSession.release() }
        runCatching { exoPlayer.release() }
    }
}

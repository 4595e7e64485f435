package com.quatano.android.ui.screens.player

import android.view.SurfaceHolder
import com.quatano.android.player.PlayerEngine

/** Surface callback for the video player's SurfaceView: attach surface to player and adjust output size. */
internal class PlayerSurfaceCallback(private val engine: PlayerEngine) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The surface is usable only between surfaceCreated and surfaceDestroyed.
        engine.attachSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        engine.setSurfaceSize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detach before returning, because the surface is invalid after this callback.
        engine.detachSurface()
    }
}

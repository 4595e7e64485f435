package com.quatano.android.ui.screens.detail

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import com.quatano.android.player.MpvPlayerEngine

/**
 * A TextureView.SurfaceTextureListener which relays surface lifecycle events
 * to an [MpvPlayerEngine].
 */
class PreviewSurfaceListener(
    private val previewEngine: MpvPlayerEngine?,
) : TextureView.SurfaceTextureListener {

    /**
     * A null engine makes both calls no-ops; the surface is attached before its size is set.
     */
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        previewEngine?.attachSurface(Surface(st))
        previewEngine?.setSurfaceSize(w, h)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        previewEngine?.setSurfaceSize(w, h)
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // The surface is detached on the calling thread, so it always happens
        // before any later attach. Releasing the texture can block, so that
        // runs on a background thread instead of the calling thread. Returning
        // `false` means the system does not release the texture itself; it is
        // released here after the engine has been detached.
        try {
            previewEngine?.detachSurface()
        } catch (_: Throwable) {
        }
        Thread { release(st) }.start()
        return false
    }

    /**
     * Frames need no handling here.
     */
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    private companion object {
        /**
         * Errors are swallowed because no caller waits on this thread.
         */
        private fun release(texture: SurfaceTexture) {
            try {
                texture.release()
            } catch (_: Throwable) {
            }
        }
    }
}

/*
 * Exposes the app-wide media session, taken from the application's container when the service is
 * created, to every controller that connects, and drops its reference on destroy.
 */
package com.quatano.android.player

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.quatano.android.AVPlayerApplication

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = (application as AVPlayerApplication).container.playbackSession.mediaSession
    }

    override fun onGetSession(controller: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Only clears the reference; the session itself stays owned by its holder.
        session = null
        super.onDestroy()
    }
}

/*
 * Suspends until the engine's subtitle track flow yields an empty list and returns it; completion
 * without one throws.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.player.SubtitleTrackInfo
import kotlinx.coroutines.flow.first

class PlayerViewModelRestoreTrackMemory(private val model: PlayerViewModel) {
    suspend operator fun invoke(): List<SubtitleTrackInfo> {
        return model.engine.subtitleTracks.first { it.isEmpty() }
    }
}

/*
 * Suspends until the engine's subtitle flow yields a non-empty track list and returns that list.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.player.SubtitleTrackInfo
import kotlinx.coroutines.flow.first

class PlayerViewModelRestoreTrackMemoryTracks(private val model: PlayerViewModel) {
    suspend operator fun invoke(): List<SubtitleTrackInfo> {
        return model.engine.subtitleTracks.first { it.isNotEmpty() }
    }
}

/*
 * Suspends until the engine's audio track flow first emits a non-empty list, then returns that
 * list.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.player.AudioTrackInfo
import kotlinx.coroutines.flow.first

private suspend fun PlayerViewModel.restoreTrackMemoryAudioTracks(): List<AudioTrackInfo> =
    engine.audioTracks.first { it.isNotEmpty() }

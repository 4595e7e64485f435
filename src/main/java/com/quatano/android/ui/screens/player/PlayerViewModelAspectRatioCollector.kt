/*
 * Copies each emitted aspect-ratio string straight into the player model's backing state,
 * unchanged and unvalidated.
 */
package com.quatano.android.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelAspectRatioCollector(private val model: PlayerViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
                model._aspectRatio.value = value
    }
}

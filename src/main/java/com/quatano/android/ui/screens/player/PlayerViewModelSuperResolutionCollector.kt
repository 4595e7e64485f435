/*
 * Mirrors each emitted super-resolution flag into the player model's backing state, replacing the
 * previous value.
 */
package com.quatano.android.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelSuperResolutionCollector(private val model: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                model._superResolution.value = value
    }
}

/*
 * Mirrors each emitted notch-avoidance flag into the player model's backing state, overwriting any
 * earlier value.
 */
package com.quatano.android.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelAvoidNotchCollector(private val model: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                model._avoidNotch.value = value
    }
}

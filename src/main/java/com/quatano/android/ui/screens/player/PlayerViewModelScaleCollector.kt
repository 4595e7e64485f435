/*
 * Stores each emitted custom scale percentage in the player model's state as is, without range
 * checks.
 */
package com.quatano.android.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelScaleCollector(private val model: PlayerViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
                model._scaleCustomPct.value = value
    }
}

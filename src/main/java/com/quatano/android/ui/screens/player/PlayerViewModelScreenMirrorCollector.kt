/*
 * Mirrors each emitted screen-mirror flag into the player model's backing state, replacing the
 * previous value.
 */
package com.quatano.android.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelScreenMirrorCollector(private val model: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                model._screenMirror.value = value
    }
}

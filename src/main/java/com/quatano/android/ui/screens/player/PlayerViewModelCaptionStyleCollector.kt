/*
 * Applies each emitted caption style to the player model, storing it as state and pushing it to
 * the engine.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.data.prefs.CaptionStyle
import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelCaptionStyleCollector(private val model: PlayerViewModel) : FlowCollector<CaptionStyle> {
    override suspend fun emit(value: CaptionStyle) {
                model._captionStyle.value = value
                model.engine.setSubtitleStyle(value)
    }
}

/*
 * Turns each AI subtitle task state emission into an AI UI refresh and watermark check on the
 * player model.
 */
package com.quatano.android.ui.screens.player

import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager
import kotlinx.coroutines.flow.FlowCollector

class PlayerViewModelAiStateCollector(private val model: PlayerViewModel) : FlowCollector<AiSubtitleTaskManager.AiSubtitleTaskState> {
    override suspend fun emit(value: AiSubtitleTaskManager.AiSubtitleTaskState) {
                // The emitted value itself is unused.
                model.refreshAiUi()
                model.maybeReloadAiWatermark()
    }
}

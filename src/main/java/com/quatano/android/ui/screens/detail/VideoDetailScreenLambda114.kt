/*
 * Holds the values one composable callback needs and replays them when invoked. Its invoke has
 * Compose's (Composer, Int) shape.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.Composer
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUiState
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.download.DownloadTask
import com.quatano.android.player.MpvPlayerEngine

/**
 * Captures a video entity, a non-null download task, a player engine, an AI subtitle state, seven
 * no-argument actions, two String selectors and three Int values. All are fixed at construction.
 */
internal class VideoDetailScreenLambda114(
    private val entity: VideoEntity,
    private val task: DownloadTask,
    private val engine: MpvPlayerEngine,
    private val onAction: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val state: AiSubtitleUiState,
    private val onAction3: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onSelect1: (String) -> Unit,
    private val onAction6: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 come from the caller at composition time; everything else is the captured
     * constructor values.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments go in constructor order with p1 and p2 last, so any change to
        // videoDetailLambda114's parameter list must be matched here.
        videoDetailLambda114(
            entity, task, engine, onAction, onAction1, onAction2, state, onAction3,
            onSelect, onAction4, onAction5, onSelect1, onAction6, changed,
            changed1, changed2, p1, p2
        )
    }
}

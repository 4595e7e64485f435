/*
 * Holds everything one composable callback needs and forwards it, with the Composer and Int it is
 * invoked with, to videoDetailLambda86. It uses the same pattern as VideoDetailScreenLambda114,
 * but with a wider set of inputs.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUiState
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.download.DownloadTask
import com.quatano.android.player.MpvPlayerEngine

/**
 * The task may be null here, unlike in VideoDetailScreenLambda114. It also carries a Long
 * selector, two String selectors, a Float selector, eight actions, a Modifier and three Int
 * values.
 */
internal class VideoDetailScreenLambda86(
    private val entity: VideoEntity,
    private val task: DownloadTask?,
    private val enabled: Boolean,
    private val onAction: () -> Unit,
    private val onSelect: (Long) -> Unit,
    private val onSelect1: (String) -> Unit,
    private val engine: MpvPlayerEngine,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val state: AiSubtitleUiState,
    private val onAction4: () -> Unit,
    private val onSelect2: (String) -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onSelect3: (Float) -> Unit,
    private val onAction7: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call reuses the captured values, so a new instance is needed for any of them to change.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments keep constructor order with p1 and p2 last. Since several lambdas share a
        // type, a reordering here would compile but wire the wrong callback.
        videoDetailLambda86(
            entity, task, enabled, onAction, onSelect, onSelect1, engine,
            onAction1, onAction2, onAction3, state, onAction4, onSelect2,
            onAction5, onAction6, onSelect3, onAction7, modifier,
            changed, changed1, changed2, p1, p2
        )
    }
}

/*
 * Packs two Long values, an enabled flag, eight no-argument actions, a Float selector, a Modifier
 * and three Int values. It passes them to videoDetailLambda69 when Compose invokes it.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class VideoDetailScreenLambda69(
    private val value: Long,
    private val value1: Long,
    private val enabled: Boolean,
    private val onAction: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onSelect: (Float) -> Unit,
    private val onAction7: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 are the Composer and Int supplied at the call; the captured values do not change
     * between calls.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // The order here must match videoDetailLambda69's parameters, because several neighbours
        // share a type and a swap would still compile.
        videoDetailLambda69(
            value, value1, enabled, onAction, onAction1, onAction2,
            onAction3, onAction4, onAction5, onAction6, onSelect, onAction7,
            modifier, changed, changed1, changed2, p1, p2
        )
    }
}

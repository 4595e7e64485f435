/*
 * Bundles four DT colour tokens used for state styling into one value. Default is a composable
 * getter, so it can only be read during composition.
 */
package com.quatano.android.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.quatano.android.ui.theme.DT

data class UiStateTokens(
    val borderFocus: Color,
    val accentSoft: Color,
    val textDisabled: Color,
    val bgElevated: Color,
) {
    companion object {
        val Default
            @Composable
            get() = UiStateTokens(
                borderFocus = DT.BORDER_FOCUS,
                accentSoft = DT.ACCENT_SOFT,
                textDisabled = DT.TEXT_DISABLED,
                bgElevated = DT.BG_ELEVATED,
            )
    }
}

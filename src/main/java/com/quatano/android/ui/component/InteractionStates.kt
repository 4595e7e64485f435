/*
 * Turns Compose interaction events into a UiState and then into colours and modifiers.
 * rememberUiState collects press, hover and focus from a MutableInteractionSource and resolves
 * them, with the caller's flags, into one state by fixed priority. containerColor and contentColor
 * map that state to DT colour tokens. Modifier.uiState reads the same source on its own to animate
 * press scaling and draw a focus ring, so the caller must pass it the same source the clickable
 * element emits to.
 */
package com.quatano.android.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.quatano.android.ui.theme.DT

/**
 * Compose interaction source -> component UiState.
 */
@Composable
fun rememberUiState(
    interactionSource: MutableInteractionSource,
    selected: Boolean = false,
    disabled: Boolean = false,
    loading: Boolean = false,
): UiState {
    val isPressed by interactionSource.collectIsPressedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Branch order is priority: disabled and loading override any interaction, and selected shows
    // only when nothing is pressed, focused or hovered, so a focused selected item yields Focused.
    return when {
        disabled -> UiState.Disabled
        loading -> UiState.Loading
        isPressed -> UiState.Pressed
        isFocused -> UiState.Focused
        isHovered -> UiState.Hover
        selected -> UiState.Selected
        else -> UiState.Normal
    }
}

@Composable
fun UiState.containerColor(
    defaultColor: Color,
    focusColor: Color? = null,
    interactionColor: Color? = null,
): Color = when (this) {
    // Disabled ignores every colour argument.
    UiState.Disabled -> DT.BG_ELEVATED
    // Pressed and Hover share one colour; a null interactionColor falls back to DT.BG_HIGHLIGHT.
    UiState.Pressed, UiState.Hover -> interactionColor ?: DT.BG_HIGHLIGHT
    UiState.Focused, UiState.Selected -> focusColor ?: defaultColor
    UiState.Loading, UiState.Normal -> defaultColor
}

@Composable
fun UiState.contentColor(
    defaultColor: Color,
    focusColor: Color? = null,
): Color = when (this) {
    UiState.Disabled -> DT.TEXT_DISABLED
    // Unlike containerColor, a null focusColor here falls back to DT.ACCENT_TEXT rather than
    // defaultColor.
    UiState.Focused, UiState.Selected -> focusColor ?: DT.ACCENT_TEXT
    else -> defaultColor
}

fun Modifier.uiState(
    interactionSource: MutableInteractionSource,
    shape: Shape = RoundedCornerShape(DT.RADIUS_MD),
    disabled: Boolean = false,
    pressScale: Float = DT.SCALE_PRESS_BUTTON,
): Modifier = composed {
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // While pressed and enabled, the scale animates to pressScale, and back to 1f on release; a
    // disabled element stays at 1f.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && !disabled) pressScale else 1f,
        animationSpec = tween(DT.DURATION_INSTANT),
        label = "uiStateScale",
    )
    this
        .scale(scale)
        .then(
            if (isFocused && !disabled) {
                // Two borders share the shape, a 4dp soft ring and a 2dp focus border, shown only
                // while focused and enabled.
                Modifier
                    .border(FOCUS_GLOW_WIDTH, DT.ACCENT_SOFT, shape)
                    .border(FOCUS_BORDER_WIDTH, DT.BORDER_FOCUS, shape)
            } else {
                // An empty Modifier leaves the chain unchanged when unfocused or disabled.
                Modifier
            }
        )
}

private val FOCUS_BORDER_WIDTH = 2.dp
private val FOCUS_GLOW_WIDTH = 4.dp

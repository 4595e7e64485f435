/*
 * Builds the design-system controls: a text button in four kinds, an icon-only button, a divider
 * and a standalone spinner. Both buttons create one interaction source and pass it to
 * rememberUiState, to the uiState modifier and to clickable, so the state that picks colors and
 * the modifier's decoration follow the same presses as the actual click handling. Colors come from
 * DT tokens, filtered through the state's containerColor and contentColor.
 */
package com.quatano.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatano.android.ui.theme.DT

/** Tap-target 不变，硬编码 dp。 */
private val ICON_HIT = 40.dp

/**
 * 统一按钮：
 *  - [BtnKind.Primary]：填充强调色
 *  - [BtnKind.Secondary]：填充覆盖层，带描边
 *  - [BtnKind.TextOnly]：只显文字，强调文字色，无容器
 *  - [BtnKind.Danger]：填充错误色
 *
 * 视觉过程由 [rememberUiState] + [containerColor] + [contentColor] 共同驱动。
 * - Loading：以圆形 spinner 替换图标，且不可点击。
 */
@Composable
fun UiButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Primary,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    small: Boolean = false,
) {
    // Remembered so that the same source survives recomposition. Otherwise interaction tracking
    // would restart on every recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val state = rememberUiState(
        interactionSource = interactionSource,
        disabled = !enabled,
        loading = loading,
    )
    // The same shape goes to uiState, clip and border, so the outline, the clipped fill and the
    // state decoration line up.
    val shape = RoundedCornerShape(DT.RADIUS_SM)
    val height = if (small) DT.HEIGHT_BUTTON_SM else DT.HEIGHT_BUTTON

    // TextOnly stays transparent in every state, so only its text color reacts to interaction.
    val container: Color = when (kind) {
        BtnKind.Primary -> state.containerColor(DT.ACCENT)
        BtnKind.Secondary -> state.containerColor(DT.BG_OVERLAY)
        BtnKind.Danger -> state.containerColor(DT.ERROR)
        BtnKind.TextOnly -> Color.Transparent
    }
    val content: Color = when (kind) {
        // Primary and Danger switch color only for UiState.Disabled and otherwise keep white on
        // the filled container. Secondary and TextOnly pass their base color through
        // state.contentColor.
        BtnKind.Primary, BtnKind.Danger -> if (state == UiState.Disabled) DT.TEXT_DISABLED else Color.White
        BtnKind.Secondary -> state.contentColor(DT.TEXT_PRIMARY)
        BtnKind.TextOnly -> state.contentColor(DT.ACCENT_TEXT)
    }

    // Order matters: clip comes before background so the fill takes the rounded corners. Border
    // comes after background so it is drawn over the fill. Padding is last, so the clickable area
    // covers the full height and the padding. Clicking is off while loading even if enabled is
    // true, and indication is null, so no default ripple is drawn.
    Row(
        modifier = modifier
            .uiState(
                interactionSource = interactionSource,
                shape = shape,
                disabled = !enabled,
            )
            .defaultMinSize(minWidth = 88.dp)
            .height(height)
            .clip(shape)
            .background(container)
            .let {
                // Only Secondary gets the 1 dp DT.BORDER outline; the other kinds pass the chain
                // through unchanged.
                if (kind == BtnKind.Secondary) it.border(1.dp, DT.BORDER, shape)
                else it
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled && !loading,
                onClick = onClick,
            )
            .padding(horizontal = DT.SPACE_LG),
        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading takes precedence: a supplied icon is hidden while the spinner shows. With no
        // icon and no loading, the row holds only the text.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(DT.ICON_MD),
                color = content,
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            // The description is null because the following text already labels the button.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(DT.ICON_MD),
                tint = content,
            )
        }
        // Capped at one line with an ellipsis, so a long label cannot grow the fixed button
        // height. The width starts at a minimum of 88 dp.
        Text(
            text = text,
            color = content,
            fontSize = DT.FONT_BODY.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * 纯图标按钮——透明容器，图标默认 textSecondary tint。
 */
@Composable
fun UiIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = DT.TEXT_SECONDARY,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // No loading flag is passed here, so the icon button has no loading state.
    val state = rememberUiState(
        interactionSource = interactionSource,
        disabled = !enabled,
    )
    val shape = RoundedCornerShape(DT.RADIUS_PILL)

    // The hit target is a fixed ICON_HIT square around the centered ICON_LG icon. The container
    // starts from Transparent and only shows a color that state.containerColor derives from it.
    Box(
        modifier = modifier
            .uiState(
                interactionSource = interactionSource,
                shape = shape,
                disabled = !enabled,
            )
            .size(ICON_HIT)
            .clip(shape)
            .background(
                state.containerColor(
                    defaultColor = Color.Transparent,
                ),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's tint is routed through the state, so disabled or pressed tinting comes from
        // the same state as the container.
        val tinted = state.contentColor(tint)
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(DT.ICON_LG),
            tint = tinted,
        )
    }
}

/**
 * 设计系统分隔线：1 dp 高 + DIVIDER_SUBTLE。
 */
@Composable
fun UiDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = 1.dp,
    color: Color = DT.DIVIDER_SUBTLE,
) {
    // Spans the full available width; thickness sets only the height.
    Box(modifier = modifier.fillMaxWidth().height(thickness).background(color))
}

/**
 * 加载中的圆形 spinner：与按钮 Loading 态同尺寸，强调色。
 */
@Composable
fun UiSpinner() {
    // Uses the same size and 2 dp stroke as the loading spinner in UiButton, so both match when
    // shown together.
    CircularProgressIndicator(modifier = Modifier.size(DT.ICON_MD), color = DT.ACCENT, strokeWidth = 2.dp)
}

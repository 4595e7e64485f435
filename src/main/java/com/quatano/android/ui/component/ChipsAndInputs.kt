/*
 * Stateful controls built on Compose: a selectable pill chip, a segmented row of options and a
 * single-line search input. Each control creates its own MutableInteractionSource and passes that
 * same instance to rememberUiState, to the uiState modifier and to clickable. As a result, presses
 * and hovers reported by clickable flow into the UiState value that picks colors, borders and font
 * weight. Ripple indication is turned off everywhere, so this state-driven styling is the only
 * visual feedback. The caller owns selection and text, and these functions only report clicks and
 * changes through callbacks.
 */
package com.quatano.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.ui.theme.DT

/**
 * Renders a one-line, ellipsized label inside a pill whose colors follow the resolved UiState; the
 * caller keeps the selected flag and flips it in onClick.
 */
@Composable
fun UiChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val interaction = remember { MutableInteractionSource() }
    // disabled is the inverse of enabled, so a chip built with enabled = false passes disabled =
    // true here, and the same flag also goes to uiState and turns off clickable.
    val state = rememberUiState(interaction, selected = selected, disabled = !enabled)
    val shape = RoundedCornerShape(DT.RADIUS_PILL)
    val background = when (state) {
        UiState.Disabled -> DT.BG_ELEVATED
        UiState.Selected,
        UiState.Focused,
        -> DT.ACCENT_SOFT

        UiState.Pressed,
        UiState.Hover,
        -> DT.BG_HIGHLIGHT

        else -> DT.BG_CARD
    }
    val contentColor = when (state) {
        UiState.Disabled -> DT.TEXT_DISABLED
        UiState.Selected,
        UiState.Focused,
        -> DT.ACCENT_TEXT

        else -> DT.TEXT_SECONDARY
    }
    // A border is added only for the Normal, Hover and Pressed states; Selected, Focused, Disabled
    // and any other state rely on their fill alone. Padding comes after clickable, so the padded
    // area is part of the tap target.
    Box(
        modifier = modifier
            .uiState(interaction, shape, !enabled)
            .height(DT.HEIGHT_BUTTON_SM)
            .clip(shape)
            .background(background)
            .then(if (state != UiState.Normal && state != UiState.Hover && state != UiState.Pressed) Modifier else Modifier.border(1.dp, DT.BORDER, shape))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = DT.SPACE_MD),
        contentAlignment = Alignment.Center,
    ) {
        // Medium weight is used only when the resolved state is exactly Selected; any other
        // resolved state, even on a chip passed selected = true, keeps Normal weight.
        Text(
            text = text,
            color = contentColor,
            fontSize = DT.FONT_BODY_SM.sp,
            fontWeight = if (state == UiState.Selected) FontWeight.Medium else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Lays items out as segments inside one bordered track with 2 dp of inset and 2 dp gaps. A segment
 * is highlighted when its id equals selectedId, so an id that matches nothing highlights none and
 * repeated ids highlight each match.
 */
@Composable
fun UiSegmentedControl(
    items: List<SegmentItem>,
    selectedId: String,
    onSelect: (SegmentItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(DT.RADIUS_SM))
            .background(DT.BG_CARD)
            .border(1.dp, DT.BORDER, RoundedCornerShape(DT.RADIUS_SM))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // weight(1f) on every segment splits the width evenly, e.g. three items in a 300 dp row
        // get (300 − 4 dp padding − 4 dp gaps) / 3 ≈ 97.3 dp each.
        items.forEach { item ->
            UiSegment(
                item = item,
                selected = item.id == selectedId,
                onClick = { onSelect(item) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * One segment of the control; it takes no disabled input, so it is always clickable, and when
 * unselected and at rest it is transparent over the track.
 */
@Composable
private fun UiSegment(
    item: SegmentItem,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val state = rememberUiState(interaction, selected = selected)
    val shape = RoundedCornerShape(DT.RADIUS_XS)
    val bg = when (state) {
        UiState.Selected -> DT.ACCENT
        UiState.Pressed,
        UiState.Hover,
        -> DT.BG_HIGHLIGHT

        else -> Color.Transparent
    }
    // Only the Selected state switches to white content on the accent fill; the icon and the label
    // share this color.
    val content = if (state == UiState.Selected) Color.White else DT.TEXT_SECONDARY
    Box(
        modifier = modifier
            .uiState(interaction, shape)
            .height(32.dp)
            .clip(shape)
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DT.SPACE_XS),
        ) {
            // The icon is optional; when present it sits before the label with DT.SPACE_XS between
            // them.
            if (item.icon != null) {
                Icon(
                    imageVector = item.icon,
                    contentDescription = item.label,
                    modifier = Modifier.size(DT.ICON_SM),
                    tint = content,
                )
            }
            Text(
                text = item.label,
                color = content,
                fontSize = DT.FONT_BODY_SM.sp,
                fontWeight = if (state == UiState.Selected) FontWeight.Medium else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Single-line text input in a pill, with an optional leading icon, a placeholder and an optional
 * trailing action. The caller holds value and must feed each change from onValueChange back in, or
 * typed text is not kept.
 */
@Composable
fun UiSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    onTrailingClick: (() -> Unit)? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val state = rememberUiState(interaction)
    val shape = RoundedCornerShape(DT.RADIUS_PILL)
    // isFocused is true only when the state resolved from this row's interaction source is
    // Focused; it widens the border from 1 dp to 2 dp and swaps its color.
    val isFocused = state == UiState.Focused
    // The clickable with an empty onClick shares the interaction source, so presses and hovers on
    // the row reach rememberUiState without triggering any action.
    Row(
        modifier = modifier
            .uiState(interaction, shape = shape)
            .fillMaxWidth()
            .height(DT.HEIGHT_INPUT)
            .clip(shape)
            .background(DT.BG_INPUT)
            .then(
                if (isFocused) {
                    Modifier.border(2.dp, DT.BORDER_FOCUS, shape)
                } else {
                    Modifier.border(1.dp, DT.BORDER, shape)
                },
            )
            .clickable(interactionSource = interaction, indication = null, onClick = {})
            .padding(horizontal = DT.SPACE_MD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
    ) {
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(DT.ICON_MD),
                tint = DT.TEXT_DISABLED,
            )
        }
        // The placeholder is drawn over the field at the top start of the same Box, not as part of
        // the text, and only while value is empty.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = DT.TEXT_PRIMARY,
                    fontSize = DT.FONT_BODY_SM.sp,
                ),
                singleLine = true,
            )
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = DT.TEXT_DISABLED,
                    fontSize = DT.FONT_BODY_SM.sp,
                )
            }
        }
        // The trailing icon needs both an icon and non-empty text, e.g. value "" hides it and "a"
        // shows it. When onTrailingClick is null the icon still shows, but its clickable is
        // disabled.
        if (trailingIcon != null && value.isNotEmpty()) {
            Icon(
                imageVector = trailingIcon,
                contentDescription = "clear",
                modifier = Modifier
                    .size(DT.ICON_SM)
                    .clickable(enabled = onTrailingClick != null) { onTrailingClick?.invoke() },
                tint = DT.TEXT_DISABLED,
            )
        }
    }
}

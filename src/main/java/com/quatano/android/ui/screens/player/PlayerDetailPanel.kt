/*
 * Renders a full-size, vertically scrolling detail panel for the player, showing the video title,
 * label/value rows for the current subtitle and audio track, and a tappable row that calls the
 * caller's subtitle-selection callback. The public composable lays out the column and delegates
 * rows to two private helpers. It keeps no state beyond the scroll position, so the caller
 * supplies current values and handles the tap. Every label goes through I18n.t.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

/** 视频详情面板 (视频标题 / 字幕 / 音轨 / 选择字幕) */
@Composable
fun PlayerDetailPanel(
    title: String,
    subtitle: String?,
    audio: String?,
    onSelectSubtitle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it is applied inside the scrolled content and scrolls
    // with it rather than staying fixed around the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DT.BG_BASE)
            .verticalScroll(rememberScrollState())
            .padding(DT.SPACE_BASE),
        verticalArrangement = Arrangement.spacedBy(DT.SPACE_BASE),
    ) {
        Text(
            text = title,
            color = DT.TEXT_PRIMARY,
            fontSize = DT.FONT_TITLE_LG.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 3,
        )

        // A null subtitle is shown as the translated "off" text and a null audio track as
        // "default", so both rows always display a value.
        InfoRow(I18n.t("字幕"), subtitle ?: I18n.t("关闭"))
        InfoRow(I18n.t("音轨"), audio ?: I18n.t("默认"))

        ActionRow(Icons.Filled.Subtitles, I18n.t("选择字幕"), onSelectSubtitle)
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween keeps the label at the start and the value at the end, and the value is capped
    // at one line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = DT.TEXT_TERTIARY,
            fontSize = DT.FONT_SM.sp,
        )
        Text(
            text = value,
            color = DT.TEXT_SECONDARY,
            fontSize = DT.FONT_SM.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun ActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the ripple stays inside the rounded corners. The padding
    // comes after it, so the padded area is still part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(DT.HEIGHT_ROW_SM)
            .clip(RoundedCornerShape(DT.RADIUS_MD))
            .clickable(onClick = onClick)
            .padding(horizontal = DT.SPACE_SM, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description for accessibility services, and the text label
        // beside it names the action.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(DT.ICON_LG),
            tint = DT.TEXT_SECONDARY,
        )
        Text(
            text = label,
            color = DT.TEXT_PRIMARY,
            fontSize = DT.FONT_BODY.sp,
        )
    }
}

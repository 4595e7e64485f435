/*
 * Provides the decoration box for the match year input. It is styled like the title box but sized
 * by weight inside a Row. The RowScope is captured at construction because Modifier.weight exists
 * only in that scope, so the instance must be built within the Row that hosts it. With weight 1f,
 * it shares the row's leftover width with any other weighted siblings.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

// Decoration box for the year input: shows a placeholder while the text is empty.
internal class MatchYearField(
    private val rowScope: RowScope,
    private val matchYear: MutableState<String>,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        Box(
            modifier = with(rowScope) { Modifier.weight(1f) }
                .height(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF1E1E24))
                .border(1.dp, DT.BORDER, RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // As in the title box, the placeholder shows only while the year text is exactly
            // empty. Reading the state here recomposes this box on each edit.
            if (matchYear.value.isEmpty()) {
                Text(I18n.t("年份"), color = DT.TEXT_TERTIARY, fontSize = 14.sp)
            }
            inner()
        }
    }
}

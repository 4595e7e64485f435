/*
 * Draws one element of a tab list per lazy row index as a rounded text chip whose clicks go to the
 * stored callback, with the selected tab set apart by its colours. The selected id is fixed when
 * the instance is built, so a selection change shows only through a new instance.
 */
package com.quatano.android.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.ui.theme.DT

// Lazy row item that renders one source tab chip of the video list top bar.
   class VideoListTabRowItemAlt(
            private val items: List<*>,
            private val selectedTabId: String,
            private val onTabSelect: (SourceTab) -> Unit
        ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, idx: Int) {
            // The list must contain only SourceTab values, since the cast throws on anything else.
            val tab = items[idx] as SourceTab
            val isActive = selectedTabId == tab.id
            // Background comes before clickable and padding, so both the rounded fill and the
            // click area cover the padded text.
            Text(
                text = tab.label,
                modifier = Modifier
                    .background(
                        color = if (isActive) DT.ACCENT else DT.BG_OVERLAY,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable { onTabSelect(tab) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (isActive) Color.White else DT.TEXT_SECONDARY,
                fontSize = 13.sp,
            )
        }
    }

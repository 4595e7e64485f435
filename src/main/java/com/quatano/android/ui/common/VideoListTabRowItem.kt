/*
 * Keeps a tab list, the selected tab id and a selection callback, and is invoked once per lazy row
 * index to draw that tab as a rounded, clickable text chip. Whether a chip is active comes only
 * from comparing its id with the stored id, so a new selection needs a new instance.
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
   class VideoListTabRowItem(
            private val items: List<*>,
            private val selectedTabId: String,
            private val onTabSelect: (SourceTab) -> Unit
        ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, idx: Int) {
            // Every element of items must be a SourceTab; any other value makes this cast throw.
            val tab = items[idx] as SourceTab
            // Example: with selectedTabId "b", only the tab whose id is "b" is drawn with the
            // active background and white text.
            val isActive = selectedTabId == tab.id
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

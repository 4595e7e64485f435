/*
 * Adds one lazy-list row per cloud drive entry, in the order given. Tapping a directory row
 * appends its name and id to the shared browse stack state. File rows ignore clicks and show a
 * formatted size instead.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatano.android.protocol.clouddrive.CloudDriveEntry
import com.quatano.android.ui.theme.DT

/** 云盘条目列表 — 目录可点击进入，文件显示大小 */
internal fun LazyListScope.cloudDriveItems(
    entries: List<CloudDriveEntry>,
    browseStack: MutableState<List<Pair<String, String>>>
) {
    // No key is passed, so rows are tracked by position. The click lambda is remembered per entry
    // and is rebuilt only when that entry changes.
    items(entries) { entry ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = entry.isDirectory,
                    onClick = remember(entry) { { pushBrowseEntry(browseStack, entry) } }
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name fills the remaining width and is cut to one line with an ellipsis, so the
            // size text beside it stays visible.
            Text(
                entry.name,
                modifier = Modifier.weight(1f),
                color = if (entry.isDirectory) DT.TEXT_PRIMARY else DT.TEXT_TERTIARY,
                fontSize = DT.FONT_BODY_LG.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Directories get no size text.
            if (!entry.isDirectory) {
                Text(
                    formatSize(entry.size),
                    color = DT.TEXT_TERTIARY,
                    fontSize = DT.FONT_SM.sp
                )
            }
        }
    }
}

package com.quatano.android.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Segmented control item.
 *
 * @param id Unique identifier
 * @param label Display label
 * @param icon Optional icon
 */
data class SegmentItem(
    val id: String,
    val label: String,
    val icon: ImageVector? = null,
)

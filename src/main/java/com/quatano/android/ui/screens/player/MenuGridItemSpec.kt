package com.quatano.android.ui.screens.player

/**
 * By default an item is enabled, unselected, and has no click handler.
 */
internal data class MenuGridItemSpec(
    val label: String,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val onClick: (() -> Unit)? = null
)

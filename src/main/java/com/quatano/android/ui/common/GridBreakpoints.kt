package com.quatano.android.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

import com.quatano.android.ui.responsive.calculateColumns
import com.quatano.android.ui.responsive.rememberWidthBreakpoint

/**
 * Responsive grid column helper.
 *
 * Columns are derived from the current width breakpoint and the
 * screen width in dp.
 */
@Composable
fun rememberHarmonisGridColumns(): Int {
    val breakpoint = rememberWidthBreakpoint()
    // screenWidthDp is the whole screen's width, not the space the grid gets, so columns ignore
    // any narrower parent container.
    val canvasWidthDp = LocalConfiguration.current.screenWidthDp
    return calculateColumns(breakpoint, canvasWidthDp)
}

/**
 * Convenience boolean: true when the current width breakpoint is large.
 */
@Composable
fun rememberHarmonisLargeScreen(): Boolean {
    val breakpoint = rememberWidthBreakpoint()
    return breakpoint.isLarge
}

/*
 * Holds every argument of one SourceEntryItem call and repeats that call each time it is invoked
 * as a composable lambda, so the entry row redraws with the same inputs.
 */
package com.quatano.android.ui.screens.mediaLib

import androidx.compose.runtime.Composable

/**
 * Calls [SourceEntryItem] again with the captured arguments when its scope recomposes.
 */
class `MediaLibScreenKt$$ExternalSyntheticLambda9`(
    val entry: MediaLibViewModel.SourceEntryUi,
    val label: String,
    val index: Int,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val inputAction: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Arguments are passed by position in field order, so reordering either list would quietly
        // swap flags or actions that share a type.
        SourceEntryItem(
            entry,
            label,
            index,
            firstFlag,
            secondFlag,
            thirdFlag,
            firstAction,
            secondAction,
            thirdAction,
            fourthAction,
            fifthAction,
            sixthAction,
            inputAction,
        )
    }
}

/*
 * Shows one category of a lazy list as a filter chip, selected when the shared filter state equals
 * that category.
 */
package com.quatano.android.ui.screens.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun VideoListItem(scope: LazyItemScope, index: Int, items: List<String>, categoryFilterState: MutableState<String>) {
    // index must be within items, or the lookup throws.
    val cat = items[index]
    val selected = categoryFilterState.value == cat
    // Keyed on cat, so the handler is recreated only when the category changes.
    val onClick = remember(cat) { CategoryFilterClick(cat = cat, categoryFilterState = categoryFilterState) }
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { CategoryChipLabel(cat = cat) },
        colors = chipColors()
    )
}

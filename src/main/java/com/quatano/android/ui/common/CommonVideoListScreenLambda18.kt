/*
 * Stores every argument of one video list screen call, plus the changed, changed1 and defaults
 * flag integers, so that invoke can replay the exact call later with a new composer and flags.
 */
package com.quatano.android.ui.common

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * 列表页面的重组入口：保存调用参数，重组时原样转交。
 */
class CommonVideoListScreenLambda18(
    val modifier: Modifier,
    val title: String?,
    val topContent: Function2<*, *, *>,
    val sources: List<*>,
    val sourceId: String?,
    val onSourceSelect: Function1<*, *>,
    val loading: Boolean,
    val filterState: ListFilterState,
    val selectedIds: Set<*>,
    val items: List<*>,
    val onFilterChange: Function1<*, *>,
    val onItemClick: Function1<*, *>,
    val onItemLongPress: Function1<*, *>,
    val onClearSelection: Function0<*>,
    val itemContent: Function2<*, *, *>,
    val showFab: Boolean,
    val emptyText: String?,
    val bottomContent: Function2<*, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * The composer and flags come from the caller, not from the stored fields, and the result of
     * recomposeCommonVideoListScreen is returned unchanged.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        // Arguments are passed by position, and changed, changed1 and defaults are all Int, so
        // reordering them would still compile but would pass the wrong values.
        return recomposeCommonVideoListScreen(
            modifier, title, topContent, sources, sourceId, onSourceSelect, loading, filterState,
            selectedIds, items, onFilterChange, onItemClick, onItemLongPress, onClearSelection, itemContent,
            showFab, emptyText, bottomContent, changed, changed1, defaults, composer, flags,
        )
    }
}

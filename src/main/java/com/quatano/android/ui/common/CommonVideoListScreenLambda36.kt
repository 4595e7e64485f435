/*
 * Captures the arguments of one top bar call, including changed and defaults, and replays them
 * with a fresh composer and flags when invoke runs.
 */
package com.quatano.android.ui.common

import androidx.compose.runtime.Composer

/**
 * 顶部栏的重组入口：保存调用参数，重组时原样转交。
 */
class CommonVideoListScreenLambda36(
    val mode: AppBarMode,
    val showSearch: Boolean,
    val searchQuery: String?,
    val onSearchChange: Function1<*, *>,
    val onSearchClick: Function1<*, *>,
    val showTabs: Boolean,
    val title: String?,
    val tabs: List<*>,
    val selectedTabId: String?,
    val onTabSelect: Function1<*, *>,
    val actionContent: Function2<*, *, *>,
    val onBack: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, flags: Int): Any? {
        // The order must match recomposeVideoListTopBar's parameters, because changed, defaults
        // and flags are three Ints that a swap would silently mix up.
        return recomposeVideoListTopBar(
            mode, showSearch, searchQuery, onSearchChange, onSearchClick, showTabs, title, tabs,
            selectedTabId, onTabSelect, actionContent, onBack, changed, defaults, composer, flags,
        )
    }
}

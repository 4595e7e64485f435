/*
 * A click callback bound to one tab: invoking it passes that tab's id to onTabSelect.
 */
package com.quatano.android.ui.common

internal class VideoListTopBarTabClick(
    private val onTabSelect: (String) -> Unit,
    private val tab: SourceTab,
) : Function0<Unit> {
    override fun invoke() {
        this@VideoListTopBarTabClick.onTabSelect.invoke(this@VideoListTopBarTabClick.tab.id)
    }
}

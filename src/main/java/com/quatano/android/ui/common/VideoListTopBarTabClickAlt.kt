/*
 * Each call forwards the stored tab's id to onTabSelect and does nothing else.
 */
package com.quatano.android.ui.common

internal class VideoListTopBarTabClickAlt(
    private val onTabSelect: (String) -> Unit,
    private val tab: SourceTab,
) : Function0<Unit> {
    override fun invoke() {
        this@VideoListTopBarTabClickAlt.onTabSelect.invoke(this@VideoListTopBarTabClickAlt.tab.id)
    }
}

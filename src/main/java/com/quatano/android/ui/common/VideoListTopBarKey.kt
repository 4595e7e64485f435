/*
 * Resolves a tab index to key(items[index]), so each position gets its own tab's key.
 */
package com.quatano.android.ui.common

class VideoListTopBarKey(
    private val key: (SourceTab) -> Any,
    private val items: List<SourceTab>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this@VideoListTopBarKey.key.invoke(this@VideoListTopBarKey.items[index])
    }
}

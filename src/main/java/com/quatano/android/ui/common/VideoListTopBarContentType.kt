/*
 * Maps a tab index to contentType(items[index]), so the index must lie within items.
 */
package com.quatano.android.ui.common

class VideoListTopBarContentType(
    private val contentType: (SourceTab) -> Any?,
    private val items: List<SourceTab>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this@VideoListTopBarContentType.contentType.invoke(this@VideoListTopBarContentType.items[index])
    }
}

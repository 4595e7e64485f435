/*
 * Adapts a per-person contentType function into an index-based lookup over a fixed person list.
 */
package com.quatano.android.ui.screens.detail

internal class CastSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Person>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; otherwise the list access throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

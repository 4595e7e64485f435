package com.quatano.android.ui.screens.iptv

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must be within items; the type comes from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

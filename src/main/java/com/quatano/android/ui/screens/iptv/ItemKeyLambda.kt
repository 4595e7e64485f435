package com.quatano.android.ui.screens.iptv

/** Maps a list index to the key of the item at that index. */
class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must be within items; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

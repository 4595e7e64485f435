package com.quatano.android.ui.common

// Maps a lazy item index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items; keys should be unique per item.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}

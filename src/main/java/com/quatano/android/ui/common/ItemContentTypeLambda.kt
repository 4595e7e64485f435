package com.quatano.android.ui.common

// Maps a lazy item index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

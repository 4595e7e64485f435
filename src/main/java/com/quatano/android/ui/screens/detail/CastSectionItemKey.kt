package com.quatano.android.ui.screens.detail

/**
 * Maps a cast list index to the key of the person at that index.
 */
internal class CastSectionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Person>,
) : Function1<Int, Any?> {
    /**
     * index must lie in 0 until items.size; otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}

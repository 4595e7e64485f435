package com.quatano.android.ui.screens.connect

/** Resolves the key of the item at a list index through [keyFn]. */
internal class ItemKeyLookup(
    private val keyFn: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws; keyFn must never return null.
     */
    override fun invoke(index: Int): Any = keyFn(items[index])
}

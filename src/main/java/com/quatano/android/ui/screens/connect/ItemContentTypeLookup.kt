/*
 * Gives the content type that typeFn returns for the item at an index.
 */
package com.quatano.android.ui.screens.connect

internal class ItemContentTypeLookup(
    private val typeFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeFn(items[index])
}

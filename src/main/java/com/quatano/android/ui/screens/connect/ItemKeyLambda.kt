/*
 * Maps a list index to the key that key computes for the item at that index.
 */
package com.quatano.android.ui.screens.connect

class ItemKeyLambda(
	internal val key: (Any?) -> Any?,
	internal val items: List<Any?>
) : Function1<Int, Any?> {
	/**
	 * An index outside items throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int) = key(items[index])
}

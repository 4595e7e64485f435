/*
 * Zero-argument click handler that passes its stored entry to onEnterDir when invoked.
 */
package com.quatano.android.ui.screens.connect

internal class EnterDirClickHandler(
	internal val onEnterDir: (BrowseEntry.Dir) -> Unit,
	internal val entry: BrowseEntry
) : Function0<Unit> {
	@Suppress("UNCHECKED_CAST")
	override operator fun invoke() = (onEnterDir as (BrowseEntry) -> Unit)(entry)
}

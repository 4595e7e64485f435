/*
 * Click handler that, when invoked, calls onShareClick with the share string captured at
 * construction.
 */
package com.quatano.android.ui.screens.connect

internal class ShareClickHandler(
	internal val onShareClick: (String) -> Unit,
	internal val share: String
) : Function0<Unit> {
	override operator fun invoke() = onShareClick(share)
}

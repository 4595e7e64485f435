/*
 * Renders one breadcrumb of a path as clickable small text in a lazy list item, and reports the
 * clicked position through the supplied callback.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quatano.android.ui.theme.DT

internal class BrowseBreadcrumbItem(
	internal val breadcrumbs: List<String>,
	internal val onCrumbClick: (Int) -> Unit
) {
	@Composable
	operator fun invoke(receiver: LazyItemScope, index: Int) {
		val crumb = breadcrumbs[index]
		// Every crumb but the last gets a trailing " /", so for ["root","a","b"] the texts are
		// "root /", "a /" and "b".
		val separator = if (index < breadcrumbs.size - 1) " /" else ""
		Text(
			text = crumb + separator,
			modifier = Modifier.clickable { onCrumbClick(index) },
			color = if (index == breadcrumbs.size - 1) DT.TEXT_PRIMARY else DT.ACCENT,
			style = MaterialTheme.typography.bodySmall,
		)
	}
}

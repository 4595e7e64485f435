/*
 * One-argument function object that forwards eleven captured states, callbacks and a scope,
 * together with its argument, to genericConnectLambda3.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GenericConnectLambda3(
	val wasEnabled: Boolean,
	val query: MutableState<String>,
	val selected: MutableState<Any?>,
	val onSelect: (Any?, Any?) -> Unit,
	val onDismiss: () -> Unit,
	val error: MutableState<String?>,
	val scope: CoroutineScope,
	val loading: MutableState<Boolean>,
	val onLoad: (Any?, Any?, Any?) -> Unit,
	val items: MutableState<List<Any?>>,
	val current: MutableState<String>
) : Function1<Any?, Any?> {
	/**
	 * The argument must be a BrowseEntry.Dir; any other value, including another BrowseEntry kind,
	 * fails the cast.
	 */
	override fun invoke(it: Any?) = genericConnectLambda3(wasEnabled, query, selected, onSelect, onDismiss, error, scope, loading, onLoad, items, current, it as BrowseEntry.Dir)
}

/*
 * Zero-argument function object that bundles thirty captured values: the plain values open and
 * key, a coroutine scope, host, port, user, password and path text states, list, progress and
 * status states, and a set of callbacks. Invoking it passes all of them, in constructor order, to
 * genericConnectLambda4.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GenericConnectLambda4(
	val onStart: (Any?, Any?) -> Unit,
	val scope: CoroutineScope,
	val open: Boolean,
	val host: MutableState<String>,
	val port: MutableState<String>,
	val user: MutableState<String>,
	val pass: MutableState<String>,
	val path: MutableState<String>,
	val onConnect: (Any?, Any?) -> Unit,
	val onSelect: (Any?) -> Unit,
	val onBrowse: (Any?, Any?, Any?) -> Unit,
	val onError: (Throwable) -> Unit,
	val onClose: () -> Unit,
	val saved: MutableState<List<Any?>?>,
	val recent: MutableState<List<String?>?>,
	val favorites: MutableState<List<String?>?>,
	val busy: MutableState<Boolean>,
	val progress: MutableState<Pair<Float, String>?>,
	val status: MutableState<String?>,
	val history: MutableState<List<BrowseEntry?>?>,
	val tab: MutableIntState,
	val selected: MutableState<String?>,
	val key: String,
	val draft: MutableState<Any?>,
	val pending: MutableState<Any?>,
	val onRetry: (Any?, Any?) -> Unit,
	val dirty: MutableState<Boolean?>,
	val valid: MutableState<Boolean>,
	val onValidate: (Any?, Any?, Any?) -> Unit,
	val onCommit: (Any?, Any?) -> Unit
) : Function0<Unit> {
	/**
	 * Nothing is copied or checked here, and the state holders are passed as the same objects, so
	 * any writes made through them are visible to everyone sharing those holders. open and key are
	 * fixed at construction, so reflecting a new value needs a new instance.
	 */
	override operator fun invoke() = genericConnectLambda4(onStart, scope, open, host, port, user, pass, path, onConnect, onSelect, onBrowse, onError, onClose, saved, recent, favorites, busy, progress, status, history, tab, selected, key, draft, pending, onRetry, dirty, valid, onValidate, onCommit)
}

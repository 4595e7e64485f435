/*
 * Zero-argument function object that holds a coroutine scope, a group of callbacks, name, path,
 * selection, sort, cursor and breadcrumb states, and a fixed prefix string, and hands all
 * twenty-seven of them to genericConnectLambda7 each time it is called.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * prefix is the only plain value captured, so it cannot change after construction; the contents of
 * the state holders can.
 */
class GenericConnectLambda7(
	val scope: CoroutineScope,
	val onOpen: (Any?, Any?) -> Unit,
	val onFilter: (Any?) -> Unit,
	val onMove: (Any?, Any?, Any?) -> Unit,
	val onRename: (Any?) -> Unit,
	val onDelete: () -> Unit,
	val nameState: MutableState<String>,
	val pathState: MutableState<String>,
	val sizeState: MutableState<String?>,
	val dateState: MutableState<String?>,
	val selectedState: MutableState<Any?>,
	val hiddenState: MutableState<Int>,
	val sortState: MutableState<Int>,
	val countState: MutableState<Any?>,
	val cursorState: MutableState<Int>,
	val filterState: MutableState<Any?>,
	val index: MutableIntState,
	val pending: MutableState<Any?>,
	val prefix: String,
	val crumbs: MutableState<List<Any?>>,
	val entries: MutableState<Any?>,
	val onSelectEntry: (Any?, Any?) -> Unit,
	val open: MutableState<Boolean>,
	val busy: MutableState<Boolean>,
	val onConfirm: (Any?, Any?, Any?) -> Unit,
	val error: MutableState<Any?>,
	val onCancel: (Any?, Any?) -> Unit
) : Function0<Unit> {
	/**
	 * Arguments follow constructor order exactly, so reordering fields without changing this call
	 * would silently swap same-typed states such as nameState and pathState.
	 */
	override operator fun invoke() = genericConnectLambda7(scope, onOpen, onFilter, onMove, onRename, onDelete, nameState, pathState, sizeState, dateState, selectedState, hiddenState, sortState, countState, cursorState, filterState, index, pending, prefix, crumbs, entries, onSelectEntry, open, busy, onConfirm, error, onCancel)
}

/*
 * Zero-argument function object that captures states, a coroutine scope and callbacks, and
 * forwards all twelve of them unchanged to genericConnectLambda17 on each call.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState holders are shared with whoever created them, so writes
 * made through them are seen by every other reader of the same holders.
 */
class GenericConnectLambda17(
	val onReset: () -> Unit,
	val step: MutableIntState,
	val draft: MutableState<Any?>,
	val errors: MutableState<Map<String, String?>>,
	val busy: MutableState<Boolean>,
	val scope: CoroutineScope,
	val selection: MutableState<Set<String>>,
	val onSave: (Any?, Any?, Any?) -> Unit,
	val items: MutableState<List<String>>,
	val query: MutableState<String>,
	val onLoad: (Any?, Any?) -> Unit,
	val onClose: () -> Unit
) : Function0<Unit> {
	override operator fun invoke() = genericConnectLambda17(onReset, step, draft, errors, busy, scope, selection, onSave, items, query, onLoad, onClose)
}

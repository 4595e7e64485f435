/*
 * Packages form text states, error and busy states, a coroutine scope and callbacks into a
 * one-argument function object; calling it hands every captured value, plus the argument, to
 * genericConnectLambda1.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GenericConnectLambda1(
	val scope: CoroutineScope,
	val onSubmit: (Any?, Any?, Any?) -> Unit,
	val hostState: MutableState<String>,
	val portState: MutableState<String>,
	val userState: MutableState<String>,
	val passwordState: MutableState<String>,
	val pathState: MutableState<String>,
	val nameState: MutableState<String>,
	val onConfirm: (Any?, Any?, Any?) -> Unit,
	val errorState: MutableState<String>,
	val busyState: MutableState<Boolean>,
	val onResult: (Any?, Any?) -> Unit,
	val onDismiss: () -> Unit
) : Function1<Any?, Any?> {
	/**
	 * The argument is cast to String, so any other argument throws before genericConnectLambda1
	 * runs.
	 */
	override fun invoke(it: Any?) = genericConnectLambda1(scope, onSubmit, hostState, portState, userState, passwordState, pathState, nameState, onConfirm, errorState, busyState, onResult, onDismiss, it as String)
}

/*
 * Function object taking a Composer and an Int, which forwards them together with its fourteen
 * captured values to genericConnectLambda15 on each call.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.Composer

class GenericConnectLambda15(
	val title: String,
	val enabled: Boolean,
	val items: List<Any?>,
	val values: Map<Any?, Any?>,
	val checked: Boolean,
	val label: String,
	val hint: String,
	val required: Boolean,
	val onClick: () -> Unit,
	val onValueChange: (Any?, Any?) -> Unit,
	val onDone: () -> Unit,
	val onCancel: () -> Unit,
	val changedFlags: Int,
	val defaultFlags: Int
) : Function2<Any?, Any?, Any?> {
	/**
	 * Both arguments are cast without a check, so anything other than a Composer and an Int throws
	 * ClassCastException.
	 */
	override operator fun invoke(composer: Any?, force: Any?) = genericConnectLambda15(title, enabled, items, values, checked, label, hint, required, onClick, onValueChange, onDone, onCancel, changedFlags, defaultFlags, composer as Composer, force as Int)
}

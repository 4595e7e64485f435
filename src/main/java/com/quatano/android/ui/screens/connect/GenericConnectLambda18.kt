/*
 * Function object for a call with two arguments, a Composer and an Int, that hands
 * genericConnectLambda18 the twenty-six values it captured at creation. Because those values are
 * fixed, each call passes the same title, lists, callbacks, modifier and flag words, and only the
 * two arguments vary.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class GenericConnectLambda18(
	val title: String,
	val items: List<Any?>,
	val tags: List<String>,
	val onBack: () -> Unit,
	val onForward: () -> Unit,
	val header: (Any?, Any?) -> Unit,
	val row: (Any?, Any?, Any?) -> Unit,
	val footer: (Any?, Any?) -> Unit,
	val cell: (Any?, Any?, Any?) -> Unit,
	val onSelect: (Any?) -> Unit,
	val empty: (Any?, Any?, Any?) -> Unit,
	val trailing: (Any?, Any?) -> Unit,
	val options: Map<Any?, Any?>,
	val editable: Boolean,
	val placeholder: String,
	val supporting: String,
	val leading: (Any?, Any?) -> Unit,
	val isLoading: Boolean,
	val isError: Boolean,
	val isEnabled: Boolean,
	val onChange: (String) -> Unit,
	val modifier: Modifier,
	val changedFlags: Int,
	val changedFlags1: Int,
	val changedFlags2: Int,
	val defaultFlags: Int
) : Function2<Any?, Any?, Any?> {
	/**
	 * The three changedFlags words and defaultFlags pass through unaltered; composer and force are
	 * cast without a check, so other argument types throw ClassCastException.
	 */
	override operator fun invoke(composer: Any?, force: Any?) = genericConnectLambda18(title, items, tags, onBack, onForward, header, row, footer, cell, onSelect, empty, trailing, options, editable, placeholder, supporting, leading, isLoading, isError, isEnabled, onChange, modifier, changedFlags, changedFlags1, changedFlags2, defaultFlags, composer as Composer, force as Int)
}

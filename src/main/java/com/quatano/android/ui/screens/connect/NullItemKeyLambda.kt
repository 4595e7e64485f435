/*
 * Shared function object that ignores its argument and always returns null.
 */
package com.quatano.android.ui.screens.connect

class NullItemKeyLambda : Function1<Any?, Nothing?> {
	override fun invoke(it: Any?): Nothing? = null

	companion object {
		@JvmField
		val INSTANCE = NullItemKeyLambda()
	}
}

/*
 * A key function that returns null, whatever value it receives.
 */
package com.quatano.android.ui.screens.connect

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

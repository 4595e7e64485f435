/*
 * A key function that ignores its argument and always returns null.
 */
package com.quatano.android.ui.common

object PosterGridDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

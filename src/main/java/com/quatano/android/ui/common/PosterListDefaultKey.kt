/*
 * Ignores the item it is given and returns null every time.
 */
package com.quatano.android.ui.common

object PosterListDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * Returns null for whatever item it receives, without reading it.
 */
package com.quatano.android.ui.common

object VideoListTopBarDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

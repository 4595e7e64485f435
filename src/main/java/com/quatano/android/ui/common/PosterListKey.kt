/*
 * Looks up items[index] and returns key's result for it, so index 0 gives key(items[0]).
 */
package com.quatano.android.ui.common

import com.quatano.android.data.db.VideoEntity

class PosterListKey(
    private val key: (VideoEntity) -> Any,
    private val items: List<VideoEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this@PosterListKey.key.invoke(this@PosterListKey.items[index])
    }
}

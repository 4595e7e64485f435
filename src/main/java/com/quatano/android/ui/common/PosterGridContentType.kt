/*
 * Maps an index to contentType(items[index]), so an index outside items throws.
 */
package com.quatano.android.ui.common

import com.quatano.android.data.db.VideoEntity

class PosterGridContentType(
    private val contentType: (VideoEntity) -> Any?,
    private val items: List<VideoEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this@PosterGridContentType.contentType.invoke(this@PosterGridContentType.items[index])
    }
}

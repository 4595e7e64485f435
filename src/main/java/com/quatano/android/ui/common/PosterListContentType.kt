/*
 * Resolves an index to a content type by passing items[index] to contentType, so items must cover
 * every index that is requested.
 */
package com.quatano.android.ui.common

import com.quatano.android.data.db.VideoEntity

class PosterListContentType(
    private val contentType: (VideoEntity) -> Any?,
    private val items: List<VideoEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this@PosterListContentType.contentType.invoke(this@PosterListContentType.items[index])
    }
}

/*
 * Adapts a span function that takes a video to one that takes an index. invoke looks up
 * items[index] and calls span on it with the same LazyGridItemSpanScope receiver, then returns the
 * resulting GridItemSpan. An index outside items throws.
 */
package com.quatano.android.ui.common

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quatano.android.data.db.VideoEntity

class PosterGridSpan(
    private val span: LazyGridItemSpanScope.(VideoEntity) -> GridItemSpan,
    private val items: List<VideoEntity>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return this@PosterGridSpan.span.invoke(lazyGridItemSpanScope, this@PosterGridSpan.items[index])
    }
}

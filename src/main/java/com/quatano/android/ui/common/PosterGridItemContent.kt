package com.quatano.android.ui.common

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quatano.android.data.db.VideoEntity

/**
 * 海报网格单项：按下标取出视频并渲染海报卡片。
 */
fun posterGridItemContent(
    items: List<VideoEntity>,
    onVideoClick: (VideoEntity) -> Unit,
    sourceLabelOf: (VideoEntity) -> String,
    sortIndex: Int,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val video = items[index]
    val onClick = remember(onVideoClick, video) { { onVideoClick(video) } }
    MoviePosterCard(video, onClick, sourceLabelOf(video), sortIndex)
}

package com.quatano.android.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quatano.android.data.db.VideoEntity

/**
 * 列表单项：按下标取出视频并渲染列表行。
 */
fun posterListItemContent(
    items: List<VideoEntity>,
    sortIndex: Int,
    onVideoClick: (VideoEntity) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val video = items[index]
    val onClick = remember(onVideoClick, video) { { onVideoClick(video) } }
    VideoListRow(video, sortIndex, onClick)
}

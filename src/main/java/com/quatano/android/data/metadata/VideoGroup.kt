/*
 * Pairs a main video entity with a list of grouped video entities.
 */
package com.quatano.android.data.metadata

import com.quatano.android.data.db.VideoEntity

data class VideoGroup(
    val mainVideo: VideoEntity,
    val files: List<VideoEntity>
)

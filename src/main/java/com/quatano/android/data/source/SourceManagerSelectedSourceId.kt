package com.quatano.android.data.source

import com.quatano.android.data.model.VideoSource

/**
 * The user's selected source when it still exists, else the first source
 * that does (or an empty string if [sources] is empty).
 */
fun selectedSourceId(sources: List<VideoSource>, selectedId: String): String =
    sources.find { it.id == selectedId }?.id
        ?: sources.firstOrNull()?.id
        ?: ""

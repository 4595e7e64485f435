/*
 * Top-level helpers: one maps an item to one of five CATEGORY_OPTIONS labels, the other turns
 * playback progress into a 0/1/2 watched code.
 */
@file:JvmName("ListFilterStateKt")

package com.quatano.android.ui.common

import java.util.Locale

/** videoType + category 映射为标准 mediaType。 */
fun mappedMediaType(videoType: String, category: String): String {
    val directType = when (videoType.trim().lowercase(Locale.US)) {
        "movie" -> "电影"
        "episode", "tv", "show", "series" -> "电视剧"
        "anime" -> "动漫"
        "variety" -> "综艺"
        "documentary" -> "纪录片"
        else -> null
    }
    if (directType != null) return directType
    // A recognised videoType wins; otherwise only the last path segment counts, so "Library/TV
    // Shows" gives "电视剧", and unmatched input gives "".
    val leaf = category.trim().substringAfterLast('/')
    return when (leaf) {
        "电影", "Movie", "Movies" -> "电影"
        "电视剧", "Episode", "TV Shows", "TV Show", "Series" -> "电视剧"
        "动漫", "Anime" -> "动漫"
        "综艺", "Variety" -> "综艺"
        "纪录片", "Documentary" -> "纪录片"
        "单集" -> "电视剧"
        else -> ""
    }
}

/**
 * 观看状态：progressMs > 0 且占比 ≥ 85% 记为 2；有进度记为 1；否则 0。
 */
fun watchedStateOf(progressMs: Long, durationMs: Long): Int =
    when {
        // Progress 85000 of 100000 gives 8500000 ≥ 8500000, so 2; positive progress with zero
        // duration falls through to 1.
        durationMs > 0L && progressMs > 0L && progressMs * 100 >= durationMs * 85 -> 2
        durationMs > 0L && progressMs > 0L -> 1
        else -> if (progressMs <= 0L) 0 else 1
    }

package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData

private fun ZSpaceItem.toVideoData(baseUrl: String, token: String): VideoData {
    val posterUrl = "$baseUrl/emby/Items/$id/Images/Primary?maxWidth=400&quality=90&api_key=$token"
    val streamUrl = "$baseUrl/emby/Videos/$id/stream?static=true&api_key=$token"
    // Skips sources with null or zero size; 0 when none qualify.
    val fileSize = mediaSources?.firstOrNull { (it.size ?: 0L) > 0L }?.size ?: 0L
    val yearStr = year?.takeIf { it > 0 }?.toString() ?: ""
    val plotStr = overview ?: ""
    // Truncates rather than rounds: 7.8 gives "7"; zero or missing gives "".
    val ratingStr = criticRating?.takeIf { it > 0f }?.toInt()?.toString() ?: ""
    val studioStr = studios?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }
        ?.joinToString(" / ") ?: ""
    val mpaaStr = rating ?: ""
    val genreStr = genres?.filter { it.isNotBlank() }?.joinToString(", ") ?: ""
    // Runtime ticks are 100-nanosecond units, so 36,000,000,000 ticks / 10,000 = 3,600,000 ms (one
    // hour).
    val durationMs = (runTimeTicks ?: 0L) / 10_000L
    val tmdbStr = providerIds.providerIdOf("Tmdb")
    val imdbStr = providerIds.providerIdOf("Imdb")
    return VideoData(
        movie = name,
        poster = posterUrl,
        video = streamUrl,
        size = fileSize,
        isZSpace = true,
        key = "zspace|",
        zSpaceModel = "Movie",
        year = yearStr,
        info = "",
        plot = plotStr,
        ratingKey = ratingStr,
        studio = studioStr,
        mpaa = mpaaStr,
        genre = genreStr,
        durationMs = durationMs,
        tmdbKey = tmdbStr,
        imdbKey = imdbStr,
    )
}

/*
 * Holds one video's metadata in memory and converts it to the database entity type. VideoData
 * gives every field except title a default, so local files, server items and series episodes can
 * each fill only the fields they have. The toEntity extension copies each field except id into a
 * VideoEntity, so turning an existing record back into an entity loses its id.
 */
package com.quatano.android.data.model

import com.quatano.android.data.db.VideoEntity

/**
 * Title is the only required argument. The addedTime default is read from the clock each time the
 * constructor runs, but copy() passes the old value through, so a copied record keeps its original
 * time. The personsJson default is the text of an empty JSON array, not an empty string.
 */
data class VideoData(
    val id: Long = 0,
    val title: String,
    val poster: String = "",
    val filePath: String = "",
    val videoSrc: String = "",
    val duration: Long = 0,
    val size: Long = 0,
    val category: String = "",
    val isServer: Boolean = false,
    val sourceId: String = "",
    val watched: Boolean = false,
    val progress: Long = 0,
    val videoType: String = "",
    val region: String = "",
    val year: String = "",
    val rating: String = "",
    val overview: String = "",
    val personsJson: String = "[]",
    val addedTime: Long = System.currentTimeMillis(),
    // Empty means no engine chosen for this video
    val playerEngine: String = "",
    // Emby-specific metadata
    val embyCriticRating: String = "",
    val embyStudios: String = "",
    val embyDirectors: String = "",
    val embyActors: String = "",
    val embyRated: String = "",
    val embyGenres: String = "",
    val embyDuration: Long = 0,
    // Series and episode position; -1 means unknown
    val seriesName: String = "",
    val seriesId: String = "",
    val seasonIndex: Int = -1,
    val episodeIndex: Int = -1,
    // External metadata IDs
    val tmdbId: String = "",
    val doubanId: String = ""
)

// The entity keeps its default id so the database assigns one
fun VideoData.toEntity(): VideoEntity = VideoEntity(
    title = title,
    poster = poster,
    filePath = filePath,
    videoSrc = videoSrc,
    duration = duration,
    size = size,
    category = category,
    isServer = isServer,
    sourceId = sourceId,
    watched = watched,
    progress = progress,
    videoType = videoType,
    region = region,
    year = year,
    rating = rating,
    overview = overview,
    personsJson = personsJson,
    addedTime = addedTime,
    playerEngine = playerEngine,
    embyCriticRating = embyCriticRating,
    embyStudios = embyStudios,
    embyDirectors = embyDirectors,
    embyActors = embyActors,
    embyRated = embyRated,
    embyGenres = embyGenres,
    embyDuration = embyDuration,
    seriesName = seriesName,
    seriesId = seriesId,
    seasonIndex = seasonIndex,
    episodeIndex = episodeIndex,
    tmdbId = tmdbId,
    doubanId = doubanId
)

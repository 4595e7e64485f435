/*
 * Holds one video's metadata as an immutable value in which every field except title has a
 * default, so callers supply only what they have and derive changed records through copy.
 */
package com.quatano.android.data.db

/**
 * Equality, hashing and copy cover every property, including addedTime, which reads the clock at
 * construction. Two instances built from the same arguments at different moments are therefore
 * unequal unless addedTime is passed, while copy keeps the existing timestamp. Defaults avoid
 * null: empty strings, -1 for rttMs, seasonIndex and episodeIndex, "pending" for checkState and
 * "[]" for personsJson.
 */
data class VideoEntity(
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
    val playerEngine: String = "",
    val checkState: String = "pending",
    val rttMs: Int = -1,
    val iptvSource: String = "",
    val lastWatchedAt: Long = 0,
    val genres: String = "",
    val directors: String = "",
    val actors: String = "",
    val doubanId: String = "",
    val rtScore: String = "",
    val writers: String = "",
    val rated: String = "",
    val released: String = "",
    val boxOffice: String = "",
    val production: String = "",
    val awards: String = "",
    val nameEn: String = "",
    val embyCriticRating: String = "",
    val embyStudios: String = "",
    val embyDirectors: String = "",
    val embyActors: String = "",
    val embyRated: String = "",
    val embyGenres: String = "",
    val embyDuration: Long = 0,
    val seriesName: String = "",
    val seriesId: String = "",
    val seasonIndex: Int = -1,
    val episodeIndex: Int = -1,
    val tmdbId: String = ""
)

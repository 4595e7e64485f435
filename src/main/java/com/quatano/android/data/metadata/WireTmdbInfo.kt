/*
 * Holds one decoded media metadata record, including separate English title and overview fields
 * and a list of cast entries.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills absent keys: an empty payload
 * decodes to tmdbId 0, mediaType "movie", and null imdbId, posterPath, backdropPath and rated.
 */
@Serializable
internal data class WireTmdbInfo(
    val tmdbId: Long = 0, val imdbId: String? = null,
    val mediaType: String = "movie", val title: String = "", val titleEn: String = "",
    val overview: String = "", val overviewEn: String = "",
    val posterPath: String? = null, val backdropPath: String? = null,
    val rating: Double = 0.0, val votes: Long = 0, val year: String = "",
    val genres: String = "", val runtime: Long = 0, val rated: String? = null,
    val directors: String = "", val writers: String = "",
    val cast: List<WireCast> = emptyList(),
)

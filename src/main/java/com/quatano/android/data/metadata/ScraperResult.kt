/*
 * Holds one title's metadata from the scraping backend. Absent values are empty strings or zeros,
 * and cast order follows the backend response.
 */
package com.quatano.android.data.metadata

data class ScraperResult(
    val tmdbId: Long = 0L,
    val imdbId: String = "",
    val mediaType: String = "movie",
    val title: String = "",
    val titleEn: String = "",
    val overview: String = "",
    val overviewEn: String = "",
    val posterPath: String = "",
    val backdropPath: String = "",
    val rating: Double = 0.0,
    val votes: Long = 0,
    val year: String = "",
    val genres: String = "",
    val runtimeMinutes: Long = 0,
    val rated: String = "",
    val directors: String = "",
    val writers: String = "",
    val cast: List<TmdbCastMember> = emptyList()
) {
    /**
     * This is an exact, case-sensitive match, so any mediaType other than "tv" counts as not TV.
     */
    fun isTv(): Boolean = mediaType == "tv"
}

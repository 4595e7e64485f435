/*
 * Plain data holder for one match candidate; every field has a default, with mediaType defaulting
 * to "movie".
 */
package com.quatano.android.data.metadata

data class MatchCandidate(
    val tmdbId: Long = 0L,
    val imdbId: String = "",
    val mediaType: String = "movie",
    val title: String = "",
    val year: String = "",
    val posterPath: String = "",
)

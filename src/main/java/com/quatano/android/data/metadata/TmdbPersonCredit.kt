/*
 * One title in a person's credits, with null IMDb ids and poster paths turned into empty strings.
 */
package com.quatano.android.data.metadata

data class TmdbPersonCredit(
    val tmdbId: Long = 0L,
    val imdbId: String = "",
    val mediaType: String = "movie",
    val title: String = "",
    val year: String = "",
    val posterPath: String = "",
    val characterOrJob: String = ""
)

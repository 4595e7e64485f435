/*
 * Holds one person's cast or crew credit, decoded from JSON by kotlinx serialization.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults, so a credit without a media type decodes as a movie.
 */
@Serializable
internal data class WirePersonCredit(
    val tmdbId: Long = 0,
    val imdbId: String? = null,
    val mediaType: String = "movie",
    val title: String = "",
    val year: String = "",
    val posterPath: String? = null,
    /** character (cast) or job (crew). */
    val characterOrJob: String = "",
)

/*
 * Holds one search candidate; every property has a default, so kotlinx decoding accepts payloads
 * that omit any field.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
data class WireSearchCandidate(
    val tmdbId: Long = 0,
    val imdbId: String? = null,
    val mediaType: String = "movie",
    val title: String = "",
    val year: String = "",
    val posterPath: String? = null
)

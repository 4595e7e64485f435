/*
 * Wraps search candidates with a cached flag; both fields default, so an empty JSON object
 * decodes.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
data class WireSearchListResponse(
    val cached: Boolean = false,
    val results: List<WireSearchCandidate> = emptyList()
)

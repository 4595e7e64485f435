package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

/**
 * `{ cached: bool, found: bool, data: {...}|null }`.
 */
@Serializable
internal data class WireDetailResponse(
    val cached: Boolean = false,
    val found: Boolean = false,
    val data: WireTmdbInfo? = null,
)

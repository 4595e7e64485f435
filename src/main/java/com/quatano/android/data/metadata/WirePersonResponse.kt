/*
 * Decodes a person response; absent fields become false and an empty credit list.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class WirePersonResponse(
    val cached: Boolean = false,
    val results: List<WirePersonCredit> = emptyList(),
)

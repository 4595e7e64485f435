/*
 * Serializable wrapper holding a list of batch request bodies, empty by default.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class BatchPayload(
    val queries: List<BatchReqBody> = emptyList(),
)

/*
 * Serializable request body with one required string and three optional strings that default to
 * empty.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class BatchReqBody(
    val q: String,
    val y: String = "",
    val type: String = "",
    val vid: String = ""
)

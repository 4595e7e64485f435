/*
 * Serializable submit reply whose fields fall back to empty or zero when absent.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
data class WireSubmitResponse(
    val taskId: String = "",
    val total: Int = 0,
    val status: String = "",
)

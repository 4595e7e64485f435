/*
 * Holds one batch query; only q is required, the rest default.
 */
package com.quatano.android.data.metadata

data class BatchQuery(
    val q: String,
    val y: String? = null,
    val type: String? = null,
    val vid: String = "",
)

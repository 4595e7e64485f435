/*
 * Holds one kotlinx.serialization cast record; every field has a default, so absent keys still
 * decode.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class WireCast(
    val personId: Long = 0,

    val name: String = "",

    val character: String = "",

    val profilePath: String? = null
)

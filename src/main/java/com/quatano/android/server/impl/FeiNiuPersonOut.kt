/*
 * Internal serializable record with no defaults, so decoding needs all five keys.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class FeiNiuPersonOut(
    val id: String,
    val name: String,
    val type: String,
    val role: String,
    val imgTag: String,
)

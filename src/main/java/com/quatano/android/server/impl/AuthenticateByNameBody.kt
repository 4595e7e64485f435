package com.quatano.android.server.impl

import kotlinx.serialization.Serializable

/**
 * Data class for JSON serialization.
 */
@Serializable
internal data class AuthenticateByNameBody(
    val Username: String,
    val Pw: String
)

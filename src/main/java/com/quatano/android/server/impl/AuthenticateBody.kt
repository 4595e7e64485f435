/*
 * Holds a username and password pair for kotlinx.serialization.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.Serializable

/**
 * Properties serialize under their exact names, capitals included, as JSON keys.
 */
@Serializable
internal data class AuthenticateBody(
    val Username: String,
    val Pw: String
)

/*
 * Maps an authentication JSON reply onto an access token and an optional user id, with absent
 * fields defaulting to an empty string or null.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class JellyfinAuthResponse(
    @SerialName("AccessToken") val accessToken: String = "",
    @SerialName("User") val user: JellyfinUser? = null,
) {
    @Serializable
    internal data class JellyfinUser(
        @SerialName("Id") val id: String = "",
    )
}

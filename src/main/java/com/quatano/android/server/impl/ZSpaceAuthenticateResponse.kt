/*
 * Models an authentication reply where a missing AccessToken becomes empty, but a missing User
 * fails decoding.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ZSpaceAuthenticateResponse(
    @SerialName("AccessToken") val accessToken: String = "",
    @SerialName("User") val user: User,
) {
    @Serializable
    data class User(@SerialName("Id") val id: String = "")
}

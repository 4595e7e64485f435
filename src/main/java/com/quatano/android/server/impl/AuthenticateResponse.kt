/*
 * Deserialises an authentication reply: the access token and user Id, with JSON-key property
 * names.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.Serializable

/**
 * AuthenticateByName 的响应；属性名即 JSON 键，保持大写。
 */
@Serializable
internal data class AuthenticateResponse(
    val AccessToken: String,
    val User: UserInfo
) {
    @Serializable
    internal data class UserInfo(val Id: String)
}

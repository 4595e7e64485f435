/*
 * Carries a login request body; the app name is written under the JSON key "app_name", and every
 * field must be given because none has a default.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val username: String,
    val password: String,
    @SerialName("app_name") val appName: String
)

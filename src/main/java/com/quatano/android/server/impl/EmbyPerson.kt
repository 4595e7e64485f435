package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** EMBY 条目里的人物（演员/导演）。 */
@Serializable
data class EmbyPerson(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String? = null,
    @SerialName("Type") val type: String = "",
    @SerialName("Role") val role: String = "",
    @SerialName("PrimaryImageTag") val imgTag: String = "",
)

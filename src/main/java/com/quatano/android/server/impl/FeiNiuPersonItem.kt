/*
 * Kotlinx-serializable record whose two snake_case JSON keys map to camelCase properties; every
 * field defaults to an empty string when absent.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeiNiuPersonItem(
    val guid: String = "",
    @SerialName("video_guid") val videoGuid: String = "",
    val title: String = "",
    val poster: String = "",
    @SerialName("release_date") val releaseDate: String = "",
    val year: String = "",
)

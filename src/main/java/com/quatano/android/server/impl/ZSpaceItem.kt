package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ───────── ZSpace JSON 数据模型 ─────────
/**
 * ZSpace 媒体项目（影片）
 */
@Serializable
data class ZSpaceItem(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
    @SerialName("Overview") val overview: String? = null,
    @SerialName("ProductionYear") val year: Int? = null,
    @SerialName("Genres") val genres: List<String>? = null,
    @SerialName("OfficialRating") val rating: String? = null,
    @SerialName("CriticRating") val criticRating: Float? = null,
    @SerialName("Studios") val studios: List<EmbyStudio>? = null,
    @SerialName("Persons") val persons: List<EmbyPerson>? = null,
    @SerialName("People") val people: List<EmbyPerson>? = null,
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerialName("MediaSources") val mediaSources: List<ZSpaceMediaSource>? = null,
    @SerialName("ProviderIds") val providerIds: Map<String, String>? = null,
)

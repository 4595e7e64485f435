package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Jellyfin 条目（媒体库或影片/剧集），只含映射用到的字段。 */
@Serializable
data class JellyfinItem(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
    @SerialName("Type") val type: String = "",
    @SerialName("Overview") val overview: String? = null,
    @SerialName("ProductionYear") val year: Int? = null,
    @SerialName("OfficialRating") val rating: String? = null,
    @SerialName("CriticRating") val criticRating: Float? = null,
    @SerialName("Studios") val studios: List<JellyfinStudio>? = null,
    @SerialName("Persons") val persons: List<EmbyPerson>? = null,
    @SerialName("People") val people: List<EmbyPerson>? = null,
    @SerialName("Genres") val genres: List<String>? = null,
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerialName("SeriesName") val seriesName: String? = null,
    @SerialName("SeriesId") val seriesId: String? = null,
    @SerialName("ParentIndexNumber") val seasonIndex: Int? = null,
    @SerialName("IndexNumber") val episodeIndex: Int? = null,
    @SerialName("ProviderIds") val providerIds: Map<String, String>? = null,
)

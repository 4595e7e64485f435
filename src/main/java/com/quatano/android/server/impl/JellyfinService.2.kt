package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * One shared Json instance, so each conversion reuses the same configuration.
 */
private val jellyfinPersonJson = Json { ignoreUnknownKeys = true }

fun JellyfinItem.toVideoData(sourceId: String, baseUrl: String, token: String): VideoData {
    val imageUrl = "$baseUrl/emby/Items/$id/Images/Primary?maxWidth=600&api_key=$token"
    val streamUrl = "$baseUrl/Videos/$id/stream?static=true&api_key=$token"

    // persons wins when both lists are present; people is used only when persons is null.
    val personsSource = persons ?: people
    // Any encoding failure yields "[]", so actorsList always holds a JSON array.
    val personsJson: String = try {
        jellyfinPersonJson.encodeToString(
            ListSerializer(JellyfinPersonOut.serializer()),
            personsSource?.mapNotNull { p ->
                val pName = p.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Without an image tag, the person keeps an empty intro URL.
                val introUrl = if (!p.imgTag.isNullOrBlank()) {
                    "$baseUrl/emby/Items/${p.id}/Images/Primary?maxWidth=300&tag=${p.imgTag}&api_key=$token"
                } else ""
                JellyfinPersonOut(p.id, pName, p.type, p.role, introUrl)
            } ?: emptyList()
        )
    } catch (e: Exception) {
        "[]"
    }

    // Runtime is divided by 10,000, turning 100 ns ticks into milliseconds: 72,000,000,000 becomes
    // 7,200,000. Critic ratings truncate, so 7.8 gives "7". Absent season or episode indices
    // become -1.
    return VideoData(
        videoName           = name,
        videoUrl            = imageUrl,
        videoPath           = streamUrl,
        type                = type,
        year                = year?.toString() ?: "",
        serverId            = sourceId,
        isJellyfinNetwork   = true,
        imdbRating          = "",
        criticRating        = criticRating?.takeIf { it > 0 }?.toInt()?.toString() ?: "",
        overview            = overview ?: "",
        genres              = genres?.filter { it.isNotBlank() }?.joinToString(",") ?: "",
        studios             = studios?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(" / ") ?: "",
        actorsList          = personsJson,
        directors           = personsSource?.filter { it.type.equals("Director", ignoreCase = true) }?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",") ?: "",
        writers             = personsSource?.filter { !it.type.equals("Director", ignoreCase = true) }?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",") ?: "",
        parentOfficialRating = rating ?: "",
        durationTicks       = (runTimeTicks ?: 0L) / 10_000L,
        seriesOrSeasonName  = seriesName ?: "",
        seriesInternalId    = seriesId ?: "",
        seasonNumber        = seasonIndex ?: -1,
        episodeNumber       = episodeIndex ?: -1,
        tmdbId              = providerIdOf(providerIds, "Tmdb"),
        imdbProviderId      = providerIdOf(providerIds, "Imdb")
    )
}

package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** 在 ProviderIds 里不区分大小写地取个 id（无则空串）。 */
fun providerIdOf(providerIds: Map<String, String>?, key: String): String =
    providerIds?.entries?.firstOrNull { it.key.equals(key, true) }?.value?.trim().orEmpty()

/** 把一个 EMBY 条目映射成前端需要的 VideoData。 */
fun EmbyItem.toVideoData(sourceId: String, baseUrl: String, token: String): VideoData {
    val posterUrl = "$baseUrl/emby/Items/${id}/Images/Primary?maxWidth=600&api_key=$token"
    val playUrl = "$baseUrl/emby/Videos/${id}/stream?static=true&api_key=$token"
    // EMBY 把人物放在 Persons 字段（部分接口叫 People）。导演靠 Type=Director 区分。
    val people = persons ?: this.people
    // 人物/导演序列化进 starsJson，手动构建稳定结构再编码。
    val starsJson = try {
        // Any encoding failure falls back to "[]", and a null person list also encodes as an empty
        // array, so starsJson is always a JSON array. Persons with a blank or null name are
        // dropped.
        Json.encodeToString(
            ListSerializer(EmbyPersonOut.serializer()),
            people?.mapNotNull { p ->
                val nm = p.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // The image URL is only built when the person has an image tag. Otherwise the
                // field is an empty string.
                val img = if (p.imgTag.isNotBlank())
                    "$baseUrl/emby/Items/${p.id}/Images/Primary?maxWidth=300&tag=${p.imgTag}&api_key=$token" else ""
                EmbyPersonOut(p.id, nm, p.type, p.role, img)
            } ?: emptyList()
        )
    } catch (e: Exception) {
        "[]"
    }
    // 制作公司 / 评分：criticRating 取整，非正数为空串。
    val criticRatingStr = criticRating?.let { if (it > 0) it.toInt().toString() else "" }.orEmpty()
    // Studios are joined with " / ", while genres and names use ",". Blank entries are skipped.
    val studios = this.studios
        ?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }
        ?.joinToString(" / ") ?: ""
    val officialRatingStr = rating.orEmpty()
    val genresStr = genres?.filter { it.isNotBlank() }?.joinToString(",") ?: ""
    // 导演与其余人物分开。
    val directorStr = people?.filter { it.type.equals("Director", true) }
        ?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",").orEmpty()
    // Every person whose type is not Director counts as an actor, including those with an empty
    // type.
    val actorsStr = people?.filter { !it.type.equals("Director", true) }
        ?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",").orEmpty()
    // RunTimeTicks = ticks（秒 * 10_000_000），转 ms。
    val durationMs = (runTimeTicks ?: 0L) / 10_000
    // 电视剧信息，缺省时季/集为 -1。
    val seriesNameStr = seriesName.orEmpty()
    val seriesIdStr = seriesId.orEmpty()
    val seasonIdx = seasonIndex ?: -1
    val episodeIdx = episodeIndex ?: -1
    // Provider id keys are matched case-insensitively and trimmed. An absent id gives an empty
    // string.
    return VideoData(
        title = name,
        posterUrl = posterUrl,
        playUrl = playUrl,
        type = type,
        releaseDate = year?.toString().orEmpty(),
        description = overview.orEmpty(),
        starsJson = starsJson,
        criticRating = criticRatingStr,
        studios = studios,
        director = directorStr,
        actors = actorsStr,
        officialRating = officialRatingStr,
        genres = genresStr,
        durationMs = durationMs,
        seriesName = seriesNameStr,
        seriesId = seriesIdStr,
        seasonIndex = seasonIdx,
        episodeIndex = episodeIdx,
        tmdbId = providerIdOf(providerIds, "Tmdb"),
        imdbId = providerIdOf(providerIds, "Imdb"),
        sourceId = sourceId,
        isEmby = true
    )
}

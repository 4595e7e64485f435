/*
 * Turns FeiNiu server JSON detail objects and play or person items into VideoData records for the
 * app. The strOf and flagOf extensions read fields leniently and never throw on missing or null
 * input. Private formatters derive rating, year, genre text, country text and poster from the
 * detail object, falling back to the item's own fields or to an empty string. The play-item
 * toVideoData joins these with image and stream URLs built from the host, while the person variant
 * uses only title, poster and a caller-supplied guid and year.
 */
package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ===========================================================================
// FeiNiu 实现
// ===========================================================================

/** 把字段提取为字符串，缺失、非基本类型或 null 时返回 "" */
internal fun JsonObject?.strOf(name: String): String =
    when (val e = this?.get(name)) {
        is JsonPrimitive -> if (e is JsonNull) "" else e.content
        else -> ""
    }

/** 把各种形态的 bool（true/false、数字、字符串）当 0/1 */
internal fun JsonObject?.flagOf(name: String): Int {
    // strOf yields "" for a missing or null field, so an absent flag reads as 0, and lowercasing
    // lets "TRUE" match.
    val s = strOf(name).lowercase()
    return when (s) {
        "true" -> 1
        "false", "" -> 0
        else -> {
            // Numeric strings count as set when nonzero, so "1" or "0.5" give 1 and "0" gives 0,
            // while other text such as "yes" parses to null and gives 0.
            val d = s.toDoubleOrNull()
            if (d != null && d != 0.0) 1 else 0
        }
    }
}

/** String -> 大类 */
fun feiNiuTypeToCategory(type: String): String =
    when (type.lowercase()) {
        "tv", "series", "show", "episode", "season" -> "电视剧"
        "variety" -> "综艺"
        "anime", "animation" -> "动漫"
        "documentary" -> "纪录片"
        else -> "电影"
    }

/** FeiNiu rating -> 10 分制（5 分及以下按 5 分制翻倍） */
private fun feiNiuRating(detail: JsonObject?): String {
    // rating is consulted only when vote_average is blank.
    val raw = detail.strOf("vote_average").ifBlank { detail.strOf("rating") }
    val r = raw.toDoubleOrNull() ?: return ""
    if (r <= 0.0) return ""
    // Values up to 5 are taken as a 5-point score and doubled, so 4.3 becomes "8.6" while 7.8
    // stays "7.8". Locale.US keeps the dot as the decimal separator.
    val vs = if (r > 5.0) r else r * 2
    return String.format(Locale.US, "%.1f", vs)
}

/** FeiNiu release_date/year -> yyyy */
private fun feiNiuYear(detail: JsonObject?): String {
    val date = detail.strOf("release_date").ifBlank { detail.strOf("year") }
    // "2019-05-01" becomes "2019", and strings shorter than four characters come back unchanged.
    return (if (date.length >= 4) date.substring(0, 4) else date)
}

/** FeiNiu genres 列表 -> 文本（"动漫、喜剧"），genres 缺失或为空时 fallback 到 type */
private fun feiNiuGenresToText(detail: JsonObject?, type: String): String {
    // A missing genres field, or one that is not an array, falls back to the category derived from
    // type.
    val genresEl = detail?.get("genres") ?: return feiNiuTypeToCategory(type)
    val arr = genresEl as? JsonArray ?: return feiNiuTypeToCategory(type)
    val names = mutableListOf<String>()
    for (el in arr) {
        var name = when (el) {
            is JsonPrimitive -> el.content.trim()
            is JsonObject -> el.strOf("name").trim()
            else -> ""
        }
        if (name.isEmpty()) continue
        // 分类 ID 映射中文名
        val id = name.toIntOrNull()
        // Numeric IDs are looked up in the TMDB table first, so 12 becomes "冒险" and not the
        // own-table "悬疑". Unknown IDs stay as their digits.
        if (id != null && id > 0) {
            val mapped = FEINIU_TMDB_GENRES[id] ?: FEINIU_OWN_GENRES[id]
            if (mapped != null) name = mapped
        }
        // The name check keeps the first-seen order and drops duplicates, so two IDs that map to
        // the same name appear once.
        if (name.isNotEmpty() && name !in names) names.add(name)
    }
    // If every entry was blank, the type-based category is used, as when the array is missing.
    return if (names.isEmpty()) feiNiuTypeToCategory(type) else names.joinToString("、")
}

/** FeiNiu production_countries -> 国家文本 */
private fun feiNiuCountriesToText(detail: JsonObject?): String {
    // Unlike genres, a missing list gives "" with no fallback. Object entries are read by their
    // iso_3166_1 code, and unmapped codes are kept as they are.
    val countries = detail?.get("production_countries") as? JsonArray ?: return ""
    val names = mutableListOf<String>()
    for (el in countries) {
        var name = when (el) {
            is JsonPrimitive -> el.content.trim()
            is JsonObject -> el.strOf("iso_3166_1").trim()
            else -> ""
        }
        if (name.isEmpty()) continue
        val mapped = FEINIU_COUNTRY_TO_CN[name]
        if (mapped != null) name = mapped
        if (name !in names) names.add(name)
    }
    return names.joinToString("、")
}

/** 选第一张可用 poster；FeiNiu posters 可能是对象数组、字符串数组或单个字符串。 */
private fun feiNiuDetailPoster(detail: JsonObject?): String {
    val postersEl = detail?.get("posters")
    // A single string is returned even when blank. For arrays, the first entry with a non-blank
    // value wins, and for objects path, file_path and url are tried in that order.
    return when (postersEl) {
        is JsonPrimitive -> postersEl.content
        is JsonArray -> postersEl.firstNotNullOfOrNull { item ->
            when (item) {
                is JsonPrimitive -> item.content.takeIf { it.isNotBlank() }
                is JsonObject -> item.strOf("path").ifBlank { item.strOf("file_path") }.ifBlank { item.strOf("url") }.takeIf { it.isNotBlank() }
                else -> null
            }
        } ?: ""
        else -> ""
    }
}

/** 把 FeiNiuPlayItem + detail 转换为 VideoData */
fun FeiNiuPlayItem.toVideoData(
    sourceId: String,
    host: String,
    detail: JsonObject?,
    personsJson: String
): VideoData {
    // The detail poster takes priority, and the item's own poster is used only when the detail has
    // none.
    val poster = feiNiuDetailPoster(detail).ifBlank { this.poster }
    val overview = detail.strOf("overview").ifBlank { detail.strOf("plot") }
    // detail.runtime 优先（分钟），fallback runtimeMinutes
    val runtimeMinutes = detail.strOf("runtime").ifBlank { this.runtimeMinutes }.toDoubleOrNull() ?: 0.0
    // runtime is in minutes, so 95 becomes 5,700,000 ms. Non-numeric text gives 0, and fractions
    // of a millisecond are truncated by toLong.
    val runtimeMs = (runtimeMinutes * 60_000).toLong()
    // Only videoType is normalized here. Genre text below still receives the raw type.
    val mediaType = when (type.lowercase()) {
        "animation" -> "anime"
        "season" -> "series"
        else -> type.lowercase()
    }
    // The same runtimeMs feeds both duration and embyDuration, and any nonzero watched value maps
    // to true.
    return VideoData(
        title = title,
        poster = if (poster.isBlank()) "" else postImageUrl(host, poster),
        videoSrc = directUrl(host, mediaGuid),
        duration = runtimeMs,
        isServer = true,
        sourceId = sourceId,
        watched = watched != 0,
        videoType = mediaType,
        region = feiNiuCountriesToText(detail),
        year = feiNiuYear(detail).ifBlank { this.year },
        rating = feiNiuRating(detail),
        overview = overview,
        personsJson = personsJson,
        embyGenres = feiNiuGenresToText(detail, type),
        embyDuration = runtimeMs
    )
}

/** 把 FeiNiuPersonItem 转换为 VideoData（人物过滤列表里的一条） */
fun FeiNiuPersonItem.toVideoData(
    sourceId: String,
    host: String,
    mediaGuid: String,
    year: String
): VideoData {
    // Duration, rating, genres and other fields are not passed, so they take VideoData's defaults.
    return VideoData(
        title = title,
        poster = if (poster.isBlank()) "" else postImageUrl(host, poster),
        videoSrc = directUrl(host, mediaGuid),
        isServer = true,
        sourceId = sourceId,
        year = year
    )
}

/** 把 FeiNiu 相对路径转为可访问的图片 URL */
fun postImageUrl(host: String, path: String): String = when {
    // Blank paths give "" so callers can skip the image.
    path.isBlank() -> ""
    // Absolute URLs pass through untouched.
    path.startsWith("http", ignoreCase = true) -> path
    // A path that already carries the image prefix only gets the host, while "/abc.jpg" in the
    // next branch becomes host + "/v/api/v1/sys/img/abc.jpg". The host is concatenated directly.
    path.startsWith("/v/api/v1/sys/img", ignoreCase = true) -> host + path
    else -> host + "/v/api/v1/sys/img" + path
}

/** 把 FeiNiu media_guid 转为可播放的 direct stream URL */
fun directUrl(host: String, mediaGuid: String): String =
    "$host/v/api/v1/media/range/$mediaGuid"

// ===========================================================================
// Genre ID → 中文名 映射
// ===========================================================================

private val FEINIU_TMDB_GENRES = mapOf(
    28 to "动作", 12 to "冒险", 16 to "动画", 35 to "喜剧",
    80 to "犯罪", 99 to "纪录片", 18 to "剧情", 10751 to "家庭",
    14 to "奇幻", 36 to "历史", 27 to "恐怖", 10402 to "音乐",
    9648 to "悬疑", 10749 to "爱情", 878 to "科幻", 10770 to "电视电影",
    53 to "惊悚", 10752 to "战争", 37 to "西部"
)

// FeiNiu 自建分类 ID（与 TMDB 不同，但中文名相同）
private val FEINIU_OWN_GENRES = mapOf(
    11 to "恐怖", 12 to "悬疑", 13 to "惊悚", 17 to "动作",
    1 to "剧情", 2 to "喜剧", 3 to "爱情", 4 to "科幻",
    5 to "冒险", 6 to "奇幻", 7 to "动画", 8 to "纪录片",
    9 to "犯罪", 10 to "历史", 14 to "战争", 15 to "家庭"
)

// ISO 代码 → 中文国家名
private val FEINIU_COUNTRY_TO_CN = mapOf(
    "US" to "美国", "CN" to "中国大陆", "中国" to "中国大陆",
    "HK" to "中国香港", "TW" to "中国台湾",
    "GB" to "英国", "UK" to "英国",
    "JP" to "日本", "KR" to "韩国", "FR" to "法国", "DE" to "德国",
    "IT" to "意大利", "ES" to "西班牙", "CA" to "加拿大",
    "AU" to "澳大利亚", "IN" to "印度", "RU" to "俄罗斯",
    "BR" to "巴西", "MX" to "墨西哥", "TH" to "泰国", "VN" to "越南",
    "SG" to "新加坡", "MY" to "马来西亚", "ID" to "印度尼西亚",
    "PH" to "菲律宾"
)

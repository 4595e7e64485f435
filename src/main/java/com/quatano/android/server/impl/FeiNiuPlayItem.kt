/*
 * Maps one JSON object to a FeiNiuPlayItem: each text field is read with strOf, the watched flag
 * with flagOf, and the results are passed to the constructor with nothing validated.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.json.JsonObject

/**
 * 飞牛播放列表项。由 [fromJson] 从单个 JSON 对象解析，缺失字段留默认值。
 */
data class FeiNiuPlayItem(
    val mediaGuid: String = "",
    val guid: String = "",
    /** 剧/电影标题 */
    val title: String = "",
    /** 海报键 */
    val poster: String = "",
    val watched: Int = 0,
    /** 发行年份（原始字符串）*/
    val year: String = "",
    /** 时长（原始字符串，取自 runtime 字段）*/
    val runtimeMinutes: String = "",
    /** 平台类型码，缺失或为空时为 "movie" */
    val type: String = "movie",
) {
    companion object {
        fun fromJson(o: JsonObject): FeiNiuPlayItem {
            fun s(key: String): String = o.strOf(key)
            val mediaGuid = s("media_guid")
            val guid = s("guid")
            val title = s("title")
            // poster 为空时改用 poster_path
            val poster = s("poster").ifBlank { s("poster_path") }
            // watched is read through flagOf and is an Int, unlike the string fields around it.
            val watched = o.flagOf("watched")
            val year = s("year")
            // The raw runtime text goes into runtimeMinutes unchanged; nothing here converts units
            // or parses a number.
            val runtime = s("runtime")
            val typeRaw = s("type")
            // A blank value such as "" or "  " becomes "movie", the same as the constructor
            // default, so a missing type and a blank type give the same result.
            val type = if (typeRaw.isNotBlank()) typeRaw else "movie"
            return FeiNiuPlayItem(
                mediaGuid = mediaGuid,
                guid = guid,
                title = title,
                poster = poster,
                watched = watched,
                year = year,
                runtimeMinutes = runtime,
                type = type,
            )
        }
    }
}

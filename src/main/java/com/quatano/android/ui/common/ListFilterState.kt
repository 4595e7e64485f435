/*
 * Holds the list screen's search text, sort, layout and filter choices as Compose state, so
 * composables reading them recompose on change. toJson flattens everything except query into JSON,
 * writing null filters as empty strings. applyJson reads that back, turning blanks into null and
 * passing each filter through a private normalizer that keeps only recognised values.
 */
package com.quatano.android.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * 列表筛选/排序/视图状态，可序列化为 JSON 串并从中还原。
 */
class ListFilterState {
    var query: String by mutableStateOf("")
    var sortIndex: Int by mutableStateOf(0)
    var sortAsc: Boolean by mutableStateOf(true)
    var isGrid: Boolean by mutableStateOf(true)

    var filterSource: String? by mutableStateOf(null)
    var filterCategory: String? by mutableStateOf(null)    // CATEGORY_OPTIONS 子集
    var filterStatus: String? by mutableStateOf(null)
    var filterDecade: String? by mutableStateOf(null)      // 年代（十年归档）
    var filterRating: String? by mutableStateOf(null)      // 9+ | 8+ | 7+ | 6+ | 6-
    var filterRtScore: String? by mutableStateOf(null)     // 90+ | 80+ | 70+ | 60+ | 60-
    var filterEngine: String? by mutableStateOf(null)      // 系统硬解 | MPV硬解
    var filterFavorite: String? by mutableStateOf(null)    // 已收藏 | 未收藏
    var person: String by mutableStateOf("")

    /**
     * Counts only the eight nullable filters, so a non-empty person adds nothing to the total.
     */
    fun activeFilterCount(): Int =
        listOf(filterSource, filterCategory, filterStatus, filterDecade, filterRating, filterRtScore, filterEngine, filterFavorite)
            .count { it != null }

    /** 固化为 JSON 串。排序/视图/筛选都序列化；query 不动。 */
    fun toJson(): String = JSONObject()
        .put("sortIndex", sortIndex)
        .put("sortAsc", sortAsc)
        .put("isGrid", isGrid)
        .put("filterSource", filterSource ?: "")
        .put("filterCategory", filterCategory ?: "")
        .put("filterStatus", filterStatus ?: "")
        .put("filterDecade", filterDecade ?: "")
        .put("filterRating", filterRating ?: "")
        .put("filterRtScore", filterRtScore ?: "")
        .put("filterEngine", filterEngine ?: "")
        .put("filterFavorite", filterFavorite ?: "")
        .put("person", person)
        .toString()

    /** 从 JSON 串还原。键缺失 → 走默认值；解析失败则忽略。 */
    fun applyJson(raw: String?) {
        if (raw.isNullOrBlank()) return
        // Only JSONObject(raw) throws on malformed text, and it runs before any assignment, so a
        // parse failure leaves every field as it was.
        runCatching {
            val j = JSONObject(raw)
            sortIndex = j.optInt("sortIndex", 0)
            sortAsc = j.optBoolean("sortAsc", true)
            isGrid = j.optBoolean("isGrid", true)
            // optString gives an empty string for a missing key, so absent keys and the empty
            // strings written by toJson both become null here.
            filterSource = j.optString("filterSource").ifBlank { null }
            filterCategory = j.optString("filterCategory").normalizeCategory()
            filterStatus = j.optString("filterStatus").ifBlank { null }
            filterDecade = j.optString("filterDecade").normalizeDecade()
            filterRating = j.optString("filterRating").normalizeRating()
            filterRtScore = j.optString("filterRtScore").normalizeThreshold(setOf("90+", "80+", "70+", "60+", "60-"))
            filterEngine = j.optString("filterEngine").normalizeEngine()
            filterFavorite = j.optString("filterFavorite").normalizeThreshold(setOf("已收藏", "未收藏"))
            person = j.optString("person").ifBlank { "" }
        }
    }

    companion object {
        /** 类型筛选的可选值。 */
        val CATEGORY_OPTIONS: List<String> = listOf("电影", "电视剧", "动漫", "纪录片", "综艺", "其他")
    }

    private fun String.normalizeCategory(): String? {
        val v = trim()
        if (v.isEmpty()) return null
        return v.takeIf { it in CATEGORY_OPTIONS }
    }

    /**
     * For example "1990s" and "1990" both become "1990", while non-numeric text becomes null.
     */
    private fun String.normalizeDecade(): String? =
        trim().removeSuffix("s").toIntOrNull()?.toString()

    /**
     * Range labels map onto the threshold set, e.g. "7-8.5" becomes "7+"; anything else must
     * already be one of the five thresholds or becomes null.
     */
    private fun String.normalizeRating(): String? =
        when (trim()) {
            "8.5 以上" -> "8+"
            "7-8.5" -> "7+"
            "7 以下" -> "6-"
            else -> normalizeThreshold(setOf("9+", "8+", "7+", "6+", "6-"))
        }

    /**
     * Any trimmed value outside the allowed set becomes null, so unknown options read back as no
     * filter.
     */
    private fun String.normalizeThreshold(allowed: Set<String>): String? =
        trim().takeIf { it in allowed }

    /**
     * Accepts "Media3" and "MPV" as well as the display labels, always storing the label, e.g.
     * "MPV" becomes "MPV硬解".
     */
    private fun String.normalizeEngine(): String? =
        when (trim()) {
            "Media3", "系统硬解" -> "系统硬解"
            "MPV", "MPV硬解" -> "MPV硬解"
            else -> null
        }
}

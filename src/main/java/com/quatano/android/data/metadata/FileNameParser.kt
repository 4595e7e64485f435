/*
 * Extracts a title, an optional year and season/episode numbers from a video file name, then
 * judges whether that title can serve as a search query. parse looks for TV markers in the raw
 * name, keeps the text before the first year match, strips TV markers from that text and runs it
 * through cleanTitle. generateSearchQuery then filters the resulting ParsedVideoInfo through
 * isInvalidTitle. The top-level regex lists are shared read-only state, and the order of
 * TV_PATTERNS decides which pattern wins.
 */
package com.quatano.android.data.metadata

import java.util.Locale

// ==================== 文件名解析器工具类 ====================

private val TV_PATTERNS = listOf(
    Regex("s(\\d{1,2})e(\\d{1,2})", RegexOption.IGNORE_CASE),
    Regex("(?<!\\d)(\\d{1,2})x(\\d{1,2})(?!\\d)", RegexOption.IGNORE_CASE),
    Regex("season\\s*(\\d{1,2})", RegexOption.IGNORE_CASE),
    Regex("第(\\d{1,2})季"),
    Regex("ep(\\d{1,2})", RegexOption.IGNORE_CASE),
)

/**
 * An optional bracket, parenthesis or dot on either side of the year belongs to the match, so the
 * cut in parse also drops the separator before the year.
 */
private val YEAR_PATTERN = Regex("[\\[(.]?(19\\d{2}|20\\d{2})[)\\].]?")

private val CLEANUP_PATTERNS = listOf(
    Regex("\\[.*?]"),
    Regex("【.*?】"),
    Regex("[(\\[].*?[)\\]]"),
)

/**
 * Each pattern needs a leading dot, hyphen or whitespace, so a marker at the very start of the
 * title stays in place.
 */
private val TV_PARTS_CLEAN = listOf(
    Regex("[.\\-\\s]S\\d{1,2}E\\d{1,2}", RegexOption.IGNORE_CASE),
    Regex("[.\\-\\s]\\d{1,2}x\\d{1,2}", RegexOption.IGNORE_CASE),
    Regex("[.\\-\\s]Season\\s*\\d{1,2}", RegexOption.IGNORE_CASE),
    Regex("[.\\-\\s]第\\d{1,2}季"),
    Regex("[.\\-\\s]Ep\\d{1,2}", RegexOption.IGNORE_CASE),
)

/**
 * 文件名解析工具类
 *
 * 从文件名中提取视频元信息：
 * - 标题（去除年份、括号内容等干扰信息）
 * - 年份（尽可能提取）
 * - 电视剧季号/集号（识别 S01E01、Season 1 等模式）
 */
internal object FileNameParser {

    /**
     * 从文件名中提取视频元信息
     *
     * @param fileName 文件名（可含扩展名）
     * @return 解析后的元数据信息
     */
    fun parse(fileName: String): ParsedVideoInfo {
        val (isTV, season, episode) = detectTvShow(fileName)

        // 提取年份（不强制要求存在）
        val yearMatch = YEAR_PATTERN.find(fileName)
        val year = yearMatch?.groupValues?.get(1) ?: ""

        // 提取标题：取年份之前的部分，如果没有年份或年份位于开头则取整个文件名
        var title = if (yearMatch != null) {
            // Example: "Friends.S02E05.1995.mkv" matches ".1995." at index 14, which leaves
            // "Friends.S02E05.".
            val yearIndex = fileName.indexOf(yearMatch.value)
            if (yearIndex > 0) fileName.substring(0, yearIndex) else fileName
        } else {
            fileName
        }

        // 如果是电视剧，去除季数和集数信息
        if (isTV) {
            // Continuing the example, removing ".S02E05" leaves "Friends.", which cleanTitle turns
            // into "Friends".
            for (pattern in TV_PARTS_CLEAN) {
                title = title.replace(pattern, "")
            }
        }

        // 清理标题：去除方括号、多余空格、点号分隔符等
        title = cleanTitle(title)

        // 有效条件：标题非空、标题长度合理、且包含点号分隔符
        val isValidFormat = checkValidFormat(title, fileName)

        return ParsedVideoInfo(
            title = title,
            year = year,
            season = season,
            episode = episode,
            isTv = isTV,
            isValidFormat = isValidFormat,
        )
    }

    /**
     * 清理标题字符串
     */
    fun cleanTitle(name: String): String {
        var cleaned = name
        // 去除方括号和圆括号内容
        for (pattern in CLEANUP_PATTERNS) {
            // Bracketed parts become a space rather than nothing, so neighbouring words stay
            // apart: "[Grp]Title.Name(2020)" becomes " Title.Name " and then "Title Name".
            cleaned = pattern.replace(cleaned, " ")
        }
        // 替换点号、连字符、下划线为空格
        cleaned = Regex("[.\\-_]").replace(cleaned, " ")
        // 合并多余空格
        cleaned = Regex("\\s+").replace(cleaned, " ")
        // 去除首尾空格并将每个单词首字母大写
        return cleaned.trim().toTitleCase()
    }

    // ==================== 私有辅助方法 ====================

    private fun detectTvShow(name: String): Triple<Boolean, Int, Int> {
        // The first matching pattern wins. "Show.Ep07.mkv" matches only the ep pattern, with group
        // 1 = 7, and the else branch moves that value to episode, giving (true, 0, 7).
        for ((i, pattern) in TV_PATTERNS.withIndex()) {
            val match = pattern.find(name)
            if (match != null) {
                val groups = match.groupValues
                // A missing or non-numeric group falls back to 0, so "Season 2" yields season 2
                // and episode 0.
                var season = groups.getOrNull(1)?.toIntOrNull() ?: 0
                var episode = groups.getOrNull(2)?.toIntOrNull() ?: 0
                when (i) { // 处理不同模式的匹配规则
                    0, 1 -> Unit // 同时含季号和集号
                    2, 3 -> episode = 0 // 仅含季号
                    else -> { // 仅含集号
                        episode = season
                        season = 0
                    }
                }
                return Triple(true, season, episode)
            }
        }
        return Triple(false, 0, 0)
    }

    /**
     * 检查解析结果是否符合有效格式：标题非空、长度至少 2，且原文件名包含点号
     */
    private fun checkValidFormat(title: String, originalFileName: String): Boolean {
        if (title.isBlank() || title.length < 2) return false
        // A name with no dot at all, such as one without an extension, is never valid, however
        // good the title is.
        if (!originalFileName.contains('.')) return false
        return true
    }

    private fun String.toTitleCase(): String {
        // Each word is lowercased before its first character is uppercased, so "the MATRIX"
        // becomes "The Matrix".
        return this.split(" ").joinToString(" ") { word ->
            word.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }

    /**
     * 从 ParsedVideoInfo 生成搜索查询字符串
     */
    fun generateSearchQuery(info: ParsedVideoInfo): String {
        // Returns an empty string, not null, when parse's format check failed or the title looks
        // system-generated.
        if (!info.isValidFormat) return ""
        val query = info.title.trim()
        if (isInvalidTitle(query)) return ""
        return query
    }

    /**
     * 检查标题是否为无效的系统生成文件名
     */
    fun isInvalidTitle(title: String): Boolean {
        if (title.isBlank() || title.length < 2) return true
        val invalidPatterns = listOf(
            Regex("^vid$", RegexOption.IGNORE_CASE),
            Regex("^svid$", RegexOption.IGNORE_CASE),
            Regex("^video$", RegexOption.IGNORE_CASE),
            Regex("^img$", RegexOption.IGNORE_CASE),
            Regex("^dsc$", RegexOption.IGNORE_CASE),
            Regex("^dcim$", RegexOption.IGNORE_CASE),
            Regex("^vid\\s*\\d+", RegexOption.IGNORE_CASE),
            Regex("^svid\\s*\\d+", RegexOption.IGNORE_CASE),
            Regex("^video\\s*\\d+", RegexOption.IGNORE_CASE),
            Regex("^img\\s*\\d+", RegexOption.IGNORE_CASE),
            Regex("^dsc\\s*\\d+", RegexOption.IGNORE_CASE),
            Regex("^dcim\\s*\\d+", RegexOption.IGNORE_CASE),
            Regex("^\\d+$"),
            Regex("^\\d{6,}$"),
            Regex("^[a-z]\\d{6,}$", RegexOption.IGNORE_CASE),
            Regex("^untitled", RegexOption.IGNORE_CASE),
            Regex("^unknown", RegexOption.IGNORE_CASE),
            Regex("^new\\s*folder", RegexOption.IGNORE_CASE),
            Regex("^新建文件夹"),
        )
        if (invalidPatterns.any { it.containsMatchIn(title) }) return true
        // Two-character titles that passed the patterns are rejected here.
        if (title.length < 3) return true
        val digitCount = title.count { it.isDigit() }
        // Only ASCII letters count, and chineseCount covers only 0x4E00..0x9FFF, so a title
        // written only in other scripts counts as having no letters and is rejected below.
        val letterCount = title.count { it.isLetter() && it.code < 128 }
        val chineseCount = title.count { it.code in 0x4E00..0x9FFF }
        // Example: "12345 X" has 5 digits, which exceeds 0.7 × 7 = 4.9, so it is rejected.
        if (digitCount > title.length * 0.7) return true
        if (chineseCount == 0 && letterCount == 0) return true
        return false
    }
}

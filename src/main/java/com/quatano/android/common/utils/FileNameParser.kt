/*
 * Splits a media file name into a cleaned title plus the first year, resolution and codec tokens,
 * each empty when absent.
 */
package com.quatano.android.common.utils

/**
 * 从文件名中提取标题、年份、画质与编码标签。
 */
object FileNameParser {

    /**
     * Has no word boundaries, so a 19xx/20xx run inside a longer number also matches.
     */
    private val YEAR = Regex("""(?:19|20)\d{2}""")
    private val QUALITY = Regex("""\b(?:2160p|1080p|720p|480p)\b""", RegexOption.IGNORE_CASE)
    private val CODEC = Regex("""\b(?:x264|x265|h\.?264|h\.?265|hevc|avc|aac)\b""", RegexOption.IGNORE_CASE)

    data class ParsedInfo(
        val title: String,
        val year: String = "",
        val quality: String = "",
        val codec: String = "",
    )

    fun parse(fileName: String): ParsedInfo {
        // Drops only the last extension, and a name without a dot stays whole.
        val name = fileName.substringBeforeLast('.')
            .trim()

        val year = YEAR.find(name)?.value.orEmpty()
        val quality = QUALITY.find(name)?.value?.lowercase().orEmpty()
        val codec = CODEC.find(name)?.value.orEmpty()

        // For "Movie.Name.2019.1080p.x264.mkv", every match is blanked and punctuation collapsed,
        // giving title "Movie Name", year "2019", "1080p", "x264".
        var cleaned = name
        cleaned = YEAR.replace(cleaned, " ")
        cleaned = QUALITY.replace(cleaned, " ")
        cleaned = CODEC.replace(cleaned, " ")
        cleaned = cleaned.replace(Regex("""[._\[\]()]"""), " ")
        cleaned = cleaned.trim().replace(Regex("""\s+"""), " ")

        return ParsedInfo(title = cleaned, year = year, quality = quality, codec = codec)
    }
}

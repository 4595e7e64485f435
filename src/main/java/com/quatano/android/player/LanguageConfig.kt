/*
 * Turns language tags and raw track labels into localized display names. getDisplayName reduces a
 * tag to a key through code2to3, then looks it up in the Chinese or English name table, chosen
 * from the default locale on each call. isCodecOrInternalName rejects labels that are codec names,
 * placeholders or bare numbers. makeSubtitleDisplayName chains the two: it prefers a real label,
 * then a language name, then a numbered fallback.
 */
package com.quatano.android.player

import java.util.Locale

object LanguageConfig {

    /**
     * Has the same key set as enNames. getDisplayName checks whether a long code is kept whole
     * only against enNames, so a new word key needs an entry in both tables.
     */
    private val zhNames: Map<String, String> = mapOf(
        "unknown" to "未知",
        "und" to "未知",
        "chi" to "中文",
        "zho" to "中文",
        "traditional" to "繁体中文",
        "cantonese" to "粤语",
        "simplified" to "简体中文",
        "jpn" to "日语",
        "eng" to "英语",
        "kor" to "韩语",
        "fre" to "法语",
        "fra" to "法语",
        "ger" to "德语",
        "deu" to "德语",
        "spa" to "西班牙语",
        "rus" to "俄语",
        "ara" to "阿拉伯语",
        "por" to "葡萄牙语",
        "ita" to "意大利语",
        "hin" to "印地语",
        "tha" to "泰语",
        "ukr" to "乌克兰语",
        "tur" to "土耳其语",
        "ind" to "印尼语",
        "dut" to "荷兰语",
        "nld" to "荷兰语",
        "swe" to "瑞典语",
        "hrv" to "克罗地亚语",
        "bul" to "保加利亚语",
        "cze" to "捷克语",
        "dan" to "丹麦语",
        "fin" to "芬兰语",
        "gre" to "希腊语",
        "heb" to "希伯来语",
        "hun" to "匈牙利语",
        "nor" to "挪威语",
        "pol" to "波兰语",
        "rum" to "罗马尼亚语",
        "est" to "爱沙尼亚语",
        "lav" to "拉脱维亚语",
        "lit" to "立陶宛语",
        "ice" to "冰岛语",
        "sdh" to "听障字幕",
        "may" to "马来语",
        "vie" to "越南语",
        "fil" to "菲律宾语",
        "cat" to "加泰罗尼亚语",
        "glg" to "加利西亚语",
        "baq" to "巴斯克语",
    )

    /**
     * Besides giving English names, this key set decides in getDisplayName whether a code longer
     * than three letters is kept whole, as "traditional" and "cantonese" are.
     */
    private val enNames: Map<String, String> = mapOf(
        "unknown" to "Unknown",
        "und" to "Unknown",
        "chi" to "Chinese",
        "zho" to "Chinese",
        "traditional" to "Traditional Chinese",
        "cantonese" to "Cantonese",
        "simplified" to "Simplified Chinese",
        "jpn" to "Japanese",
        "eng" to "English",
        "kor" to "Korean",
        "fre" to "French",
        "fra" to "French",
        "ger" to "German",
        "deu" to "German",
        "spa" to "Spanish",
        "rus" to "Russian",
        "ara" to "Arabic",
        "por" to "Portuguese",
        "ita" to "Italian",
        "hin" to "Hindi",
        "tha" to "Thai",
        "ukr" to "Ukrainian",
        "tur" to "Turkish",
        "ind" to "Indonesian",
        "dut" to "Dutch",
        "nld" to "Dutch",
        "swe" to "Swedish",
        "hrv" to "Croatian",
        "bul" to "Bulgarian",
        "cze" to "Czech",
        "dan" to "Danish",
        "fin" to "Finnish",
        "gre" to "Greek",
        "heb" to "Hebrew",
        "hun" to "Hungarian",
        "nor" to "Norwegian",
        "pol" to "Polish",
        "rum" to "Romanian",
        "est" to "Estonian",
        "lav" to "Latvian",
        "lit" to "Lithuanian",
        "ice" to "Icelandic",
        "sdh" to "SDH",
        "may" to "Malay",
        "vie" to "Vietnamese",
        "fil" to "Filipino",
        "cat" to "Catalan",
        "glg" to "Galician",
        "baq" to "Basque",
    )

    /**
     * The targets must be keys of the name tables for a name to come out, e.g. "nl" -> "nld" ->
     * "Dutch". "nb" and "nn" both fold into "nor".
     */
    private val code2to3: Map<String, String> = mapOf(
        "en" to "eng",
        "zh" to "chi",
        "ja" to "jpn",
        "ko" to "kor",
        "fr" to "fra",
        "de" to "deu",
        "es" to "spa",
        "ru" to "rus",
        "ar" to "ara",
        "pt" to "por",
        "it" to "ita",
        "hi" to "hin",
        "th" to "tha",
        "uk" to "ukr",
        "tr" to "tur",
        "id" to "ind",
        "nl" to "nld",
        "sv" to "swe",
        "hr" to "hrv",
        "bg" to "bul",
        "cs" to "cze",
        "da" to "dan",
        "fi" to "fin",
        "el" to "gre",
        "he" to "heb",
        "hu" to "hun",
        "no" to "nor",
        "pl" to "pol",
        "ro" to "rum",
        "et" to "est",
        "lv" to "lav",
        "lt" to "lit",
        "is" to "ice",
        "ms" to "may",
        "vi" to "vie",
        "tl" to "fil",
        "ca" to "cat",
        "gl" to "glg",
        "eu" to "baq",
        "nb" to "nor",
        "nn" to "nor",
    )

    /**
     * Entries are compared after lowercasing and trimming, so they must be lowercase. "hdmv pgs"
     * matches only that exact spaced form.
     */
    private val codecOrInternalNames: Set<String> = setOf(
        "subrip", "srt", "ass", "ssa",
        "vtt", "webvtt", "subtitle", "sub", "text",
        "mov_text", "pgs", "hdmv pgs", "dvd_subtitle", "dvd", "vobsub",
        "dvb_subtitle", "dvb", "bd_graph", "hdmv",
    )

    /**
     * The locale is read on every lookup, so a change of default locale applies to the next call
     * without any cache to reset.
     */
    private fun isZh(): Boolean = Locale.getDefault().language.startsWith("zh")

    /** 根据语言代码返回本地化语言名。 */
    fun getDisplayName(language: String?): String {
        // The literal string "null" is treated the same as a missing tag.
        if (language.isNullOrBlank() || language == "null") return ""
        val lower = language.lowercase()
        // Only the part before the first hyphen counts, so region and script subtags such as "-BR"
        // or "-Hans" are dropped.
        val base = lower.split('-').first()
        // Codes shorter than three letters go through code2to3, and unmapped ones stay as they
        // are. Longer ones that are not name keys themselves are cut to three letters, e.g.
        // "zh-Hans" -> "zh" -> "chi", and "english" -> "eng".
        val code3 = if (base.length < 3) code2to3[base] ?: base.take(3) else if (base in enNames) base else base.take(3)
        val names = if (isZh()) zhNames else enNames
        // An unknown key falls back to the lowercased base and not to the cut key: "klingon" is
        // cut to "kli", which is not found, so "klingon" is returned.
        return names[code3] ?: base
    }

    /** 判断名称是否为编解码器名或内部标识（如 subrip、ass、mov_text、null 等）。 */
    fun isCodecOrInternalName(name: String?): Boolean {
        if (name.isNullOrBlank()) return true
        val lower = name.lowercase().trim()
        if (lower == "null" || lower == "undefined") return true
        // A whole-string integer with an optional leading minus counts as internal: "-1" and "3"
        // match, "1.5" does not.
        if (lower.matches(Regex("""^-?\d+$"""))) return true
        return lower in codecOrInternalNames
    }

    /** 为字幕生成可读的显示名称。 */
    fun makeSubtitleDisplayName(trackName: String?, language: String?, trackIndex: Int): String {
        // A label that passes this check is returned unchanged, with no localization.
        if (!trackName.isNullOrBlank() && !isCodecOrInternalName(trackName)) {
            return trackName
        }
        // Only the exact lowercase "und" and "null" are skipped here. Any other tag goes through
        // getDisplayName, which may return the raw code when it has no name for it.
        if (!language.isNullOrBlank() && language != "und" && language != "null") {
            return getDisplayName(language)
        }
        // trackIndex is zero-based, so index 0 gives "字幕 1".
        return "字幕 ${trackIndex + 1}"
    }
}

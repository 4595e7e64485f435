/*
 * Renders the details of the current player engine's video, audio and subtitle tracks as a
 * scrolling list. The engine's state and track flows are collected as Compose state, so the list
 * rebuilds whenever the engine publishes new values. Each section turns a track's fields into
 * label/value pairs and skips fields that hold no data (blank text, zero or negative numbers,
 * nulls). The pairs are drawn through Card or TrackCard and DetailRow. Audio and subtitle cards
 * are highlighted when their list index equals the selected index in the engine state. Subtitle
 * languages are first guessed from the track name and then turned from a code into a localized
 * name.
 */
package com.quatano.android.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.player.channelCountToName
import com.quatano.android.ui.theme.DT

/**
 * Screen entry point; the back arrow pops the navigation back stack, and every visible string goes
 * through I18n.t.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoTrackDetailScreen(navController: NavController) {
    val context = LocalContext.current
    // Throws ClassCastException if the application object is not an AVPlayerApplication, so this
    // screen depends on that application class.
    val app = context.applicationContext as AVPlayerApplication
    // The engine is read when the screen is composed, and all four flows below are collected from
    // that same engine object.
    val engine = app.container.playerController.currentEngine
    // collectAsState subscribes for as long as this composable is in composition, so any new
    // emission recomposes the screen.
    val state by engine.state.collectAsState()
    val videoTrack by engine.videoTrack.collectAsState()
    val audioTracks by engine.audioTracks.collectAsState()
    val subtitleTracks by engine.subtitleTracks.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(I18n.t("轨道详情")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = I18n.t("返回"))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // ── 视频轨道 ──
            item { SectionHeader(I18n.t("视频轨道")) }
            item {
                Card {
                    // The rows are rebuilt on every recomposition, and the order of the if-blocks
                    // is the order shown on screen.
                    val rows = mutableListOf<Pair<String, String>>()
                    if (videoTrack.codec.isNotBlank())
                        rows.add(I18n.t("编码") to videoTrack.codec.uppercase())
                    if (videoTrack.profile.isNotBlank())
                        rows.add(I18n.t("配置文件") to videoTrack.profile)
                    // Level, interlaced and reference frames use >= 0, so zero is still shown and
                    // only negative values mean the field is absent.
                    if (videoTrack.level >= 0)
                        rows.add(I18n.t("等级") to videoTrack.level.toString())
                    if (videoTrack.width > 0 && videoTrack.height > 0)
                        // Shown only when both sides are known; for example, 1920 and 1080 give
                        // "1920 × 1080".
                        rows.add(I18n.t("分辨率") to "${videoTrack.width} × ${videoTrack.height}")
                    if (videoTrack.aspect.isNotBlank())
                        rows.add(I18n.t("宽高比") to videoTrack.aspect)
                    if (videoTrack.interlaced >= 0)
                        // Only 1 counts as yes; any other non-negative value shows no.
                        rows.add(I18n.t("隔行扫描") to I18n.t(if (videoTrack.interlaced == 1) "是" else "否"))
                    if (videoTrack.fps > 0)
                        // Two decimals, so 23.976 becomes "23.98 fps".
                        rows.add(I18n.t("帧率") to "%.2f fps".format(videoTrack.fps))
                    if (videoTrack.bitrate > 0)
                        rows.add(I18n.t("码率") to formatBitrate(videoTrack.bitrate))
                    if (videoTrack.dynamicRange.isNotBlank())
                        rows.add(I18n.t("动态范围") to videoTrack.dynamicRange)
                    if (videoTrack.colorPrimaries.isNotBlank())
                        rows.add(I18n.t("色彩基色") to videoTrack.colorPrimaries)
                    if (videoTrack.colorSpace.isNotBlank())
                        rows.add(I18n.t("色彩空间") to videoTrack.colorSpace)
                    if (videoTrack.colorTransfer.isNotBlank())
                        rows.add(I18n.t("色彩传输") to videoTrack.colorTransfer)
                    if (videoTrack.bitDepth > 0)
                        rows.add(I18n.t("色深") to "${videoTrack.bitDepth} bit")
                    if (videoTrack.pixelFormat.isNotBlank())
                        rows.add(I18n.t("像素格式") to videoTrack.pixelFormat)
                    if (videoTrack.refFrames >= 0)
                        rows.add(I18n.t("参考帧") to videoTrack.refFrames.toString())

                    // A placeholder is shown when no video field carries data, so the card is
                    // never empty.
                    if (rows.isEmpty()) {
                        Text(I18n.t("暂无视频轨信息"),
                            color = DT.TEXT_TERTIARY, style = MaterialTheme.typography.bodySmall)
                    } else {
                        rows.forEachIndexed { i, (label, value) ->
                            DetailRow(label, value)
                            // A divider goes only between rows; for three rows, dividers follow
                            // rows 0 and 1 but not the last one.
                            if (i != rows.lastIndex) {
                                HorizontalDivider(color = DT.DIVIDER_SUBTLE)
                            }
                        }
                    }
                }
            }

            // ── 音轨 ──
            item { SectionHeader(I18n.t("音轨")) }
            // The section header is always shown, and this placeholder item appears only when the
            // engine reports no audio tracks.
            if (audioTracks.isEmpty()) {
                item {
                    Text(
                        text = I18n.t("暂无可用音轨"),
                        color = DT.TEXT_TERTIARY,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(DT.BG_SOFT, RoundedCornerShape(DT.RADIUS_SM))
                            .padding(12.dp),
                    )
                }
            }
            // Item keys are built from the list position; the "ad" and "sd" prefixes keep audio
            // and subtitle keys distinct within the one LazyColumn.
            audioTracks.forEachIndexed { index, info ->
                item(key = "ad$index") {
                    // Selection is matched by position in audioTracks, so the index stored in
                    // state must follow the same order as this list.
                    val isSelected = index == state.selectedAudioIndex
                    TrackCard(
                        title = info.displayName,
                        isSelected = isSelected,
                    ) {
                        val rows = mutableListOf<Pair<String, String>>()
                        if (info.codec.isNotBlank())
                            // Only the part after the last slash is kept, so "audio/mp4a-latm"
                            // shows as "MP4A-LATM"; a codec with no slash is shown whole.
                            rows.add(I18n.t("编码") to info.codec.substringAfterLast('/').uppercase())
                        if (info.channels > 0)
                            rows.add(I18n.t("声道") to channelCountToName(info.channels))
                        if (info.bitrate > 0)
                            // Bitrate is converted to Double to fit formatBitrate.
                            rows.add(I18n.t("码率") to formatBitrate(info.bitrate.toDouble()))
                        if (info.sampleRate > 0)
                            // The > 0 checks here mean the empty-string results of the formatters
                            // are never displayed.
                            rows.add(I18n.t("采样率") to formatSampleRate(info.sampleRate))
                        if (info.bitDepth > 0)
                            rows.add(I18n.t("位深") to "${info.bitDepth} bit")
                        if (info.channelLayout.isNotBlank())
                            rows.add(I18n.t("声道布局") to info.channelLayout)
                        // A null isDefault means the flag is unknown, and the row is left out; the
                        // check above guarantees the !! never fails.
                        if (info.isDefault != null)
                            rows.add(I18n.t("默认") to I18n.t(if (info.isDefault!!) "是" else "否"))
                        // "und" and blank values are hidden, and any other code is shown
                        // uppercased as it is, without the name lookup used for subtitles.
                        if (info.language != "und" && info.language.isNotBlank())
                            rows.add(I18n.t("语言") to info.language.uppercase())
                        // Audio rows have no dividers, unlike the video card.
                        rows.forEach { (label, value) -> DetailRow(label, value) }
                    }
                }
            }

            // ── 字幕轨 ──
            item { SectionHeader(I18n.t("字幕轨")) }
            if (subtitleTracks.isEmpty()) {
                item {
                    Text(
                        text = I18n.t("暂无可用字幕轨"),
                        color = DT.TEXT_TERTIARY,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(DT.BG_SOFT, RoundedCornerShape(DT.RADIUS_SM))
                            .padding(12.dp),
                    )
                }
            }
            subtitleTracks.forEachIndexed { index, info ->
                item(key = "sd$index") {
                    // As with audio, selection is matched by position in subtitleTracks.
                    val isSelected = index == state.selectedSubtitleIndex
                    TrackCard(
                        title = info.displayName,
                        isSelected = isSelected,
                    ) {
                        val rows = mutableListOf<Pair<String, String>>()
                        if (info.codec.isNotBlank())
                            rows.add(I18n.t("编码") to info.codec.substringAfterLast('/').uppercase())
                        if (info.bitrate > 0)
                            rows.add(I18n.t("码率") to formatBitrate(info.bitrate.toDouble()))
                        // The row depends on the language field not being blank, even though
                        // subtitleLangText may take the language from the track name instead.
                        if (info.language.isNotBlank())
                            rows.add(I18n.t("语言") to subtitleLangText(info.name, info.language))
                        if (info.isDefault != null)
                            rows.add(I18n.t("默认") to I18n.t(if (info.isDefault!!) "是" else "否"))
                        if (info.isForced != null)
                            // isForced follows the same null-means-unknown rule as isDefault.
                            rows.add(I18n.t("强制") to I18n.t(if (info.isForced!!) "是" else "否"))
                        rows.forEach { (label, value) -> DetailRow(label, value) }
                    }
                }
            }
        }
    }
}

/**
 * Title above each of the three sections; the top padding separates it from the cards of the
 * section before.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        color = DT.INFO,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
    )
}

/**
 * Plain rounded container for the video section; the caller's rows are stacked in a Column.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DT.BG_CARD, RoundedCornerShape(DT.RADIUS_MD))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        content = { content() },
    )
}

/**
 * Like Card, but it first draws the track title, and a selected track gets the accent background
 * and accent title color.
 */
@Composable
private fun TrackCard(title: String, isSelected: Boolean, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isSelected) DT.ACCENT_SOFT else DT.BG_CARD,
                RoundedCornerShape(DT.RADIUS_MD),
            )
            .padding(horizontal = 12.dp, vertical = 4.dp),
        content = {
            Text(
                text = title,
                color = if (isSelected) DT.ACCENT else DT.TEXT_PRIMARY,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            content()
        },
    )
}

/**
 * The label has a fixed 90dp width so values line up across rows. The value takes the remaining
 * width and can wrap, and top alignment keeps the label beside the first line of a wrapped value.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = DT.TEXT_TERTIARY,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.width(90.dp),
        )
        Text(
            text = value,
            color = DT.TEXT_SECONDARY,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Uses decimal units. For example, 5,432,100 gives "5.43 Mbps", 128,000 gives "128 kbps" and 999
 * gives "999 bps"; zero or a negative value gives an empty string.
 */
private fun formatBitrate(bps: Double): String {
    if (bps <= 0) return ""
    return when {
        bps >= 1_000_000 -> "%.2f Mbps".format(bps / 1_000_000)
        bps >= 1_000 -> "%.0f kbps".format(bps / 1_000)
        else -> "%.0f bps".format(bps)
    }
}

/**
 * For example, 44100 gives "44.1 kHz", 48000 gives "48.0 kHz" and 800 gives "800 Hz".
 */
private fun formatSampleRate(hz: Int): String {
    if (hz <= 0) return ""
    return when {
        hz >= 1000 -> "%.1f kHz".format(hz / 1000.0)
        else -> "$hz Hz"
    }
}

/** 语言代码 → 中文显示名映射 */
private val LANG_CODE_TO_ZH = mapOf(
    // 未知
    "unknown" to "未知",
    "und" to "未知",
    // 中文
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
    // 东南亚
    "may" to "马来语",
    "vie" to "越南语",
    "fil" to "菲律宾语",
    // 其他
    "cat" to "加泰罗尼亚语",
    "glg" to "加利西亚语",
    "baq" to "巴斯克语",
)

/** 2位语言码 → 3位 ISO 639-2 代码 */
private val CODE2_TO_3 = mapOf(
    "en" to "eng", "zh" to "chi", "ja" to "jpn", "ko" to "kor",
    "fr" to "fra", "de" to "deu", "es" to "spa", "ru" to "rus",
    "ar" to "ara", "pt" to "por", "it" to "ita", "hi" to "hin",
    "th" to "tha", "uk" to "ukr", "tr" to "tur", "id" to "ind",
    "nl" to "nld", "sv" to "swe", "hr" to "hrv", "bg" to "bul",
    "cs" to "cze", "da" to "dan", "fi" to "fin", "el" to "gre",
    "he" to "heb", "hu" to "hun", "no" to "nor", "pl" to "pol",
    "ro" to "rum", "et" to "est", "lv" to "lav", "lt" to "lit",
    "is" to "ice", "ms" to "may", "vi" to "vie", "tl" to "fil",
    "ca" to "cat", "gl" to "glg", "eu" to "baq", "nb" to "nor", "nn" to "nor",
)

/** 将 ISO 639-1/2 语言代码转为中文名 */
private fun languageDisplayName(language: String): String {
    // A blank value or the literal text "null" gives an empty string, which subtitleLangText
    // replaces with the localized unknown label.
    if (language.isBlank()) return ""
    if (language == "null") return ""
    // Lowercasing lets "ENG" and "eng" resolve the same way.
    val lang = language.lowercase()
    // 取主语言码（去掉地区后缀如 "en-US" → "en"）
    val primary = lang.substringBefore('-')
    // Codes shorter than three letters go through CODE2_TO_3, and an unmapped one is returned as
    // it is; for example, "en-US" becomes "en", then "eng". Longer codes are cut to three letters,
    // so "english" also becomes "eng".
    val code3 = when {
        primary.length < 3 -> CODE2_TO_3[primary] ?: return primary
        else -> primary.take(3)
    }
    // An unmatched three-letter code falls back to the untruncated primary code rather than an
    // empty string.
    return LANG_CODE_TO_ZH[code3]?.let { I18n.t(it) } ?: primary
}

/** 从字幕轨道名称中猜测语言代码（ISO 639 三字母码） */
private fun guessLanguageFromName(name: String): String {
    // An empty result tells subtitleLangText to fall back to the language field.
    if (name.isBlank()) return ""
    val lower = name.lowercase()
    // 字幕名称关键字 → 语言代码（按优先级排列，先命中者生效）
    val keywordMap = listOf(
        // 优先匹配更精确的关键字
        listOf("cantonese", "粤语") to "chi",         // 粤语属中文
        listOf("mandarin", "普通话", "汉语", "国语") to "chi",
        listOf("chinese", "中文", "简体", "繁体") to "chi",
        listOf("english", "英语", "英文") to "eng",
        listOf("japanese", "jap", "日语", "日文") to "jpn",
        listOf("korean", "韩语", "韩文") to "kor",
        listOf("french", "francais", "法语") to "fra",
        listOf("german", "deutsch", "德语") to "deu",
        listOf("spanish", "espanol", "西班牙语") to "spa",
        listOf("russian", "俄语") to "rus",
        listOf("italian", "italiano", "意大利语") to "ita",
        listOf("portuguese", "portugu", "葡萄牙语") to "por",
        listOf("thai", "泰语") to "tha",
        listOf("arabic", "阿拉伯语") to "ara",
        listOf("vietnamese", "越南语") to "vie",
        listOf("turkish", "土耳其语") to "tur",
        listOf("dutch", "荷兰语") to "nld",
        listOf("swedish", "瑞典语") to "swe",
        listOf("polish", "波兰语") to "pol",
        listOf("indonesian", "印尼语") to "ind",
    )
    // Matching is a plain substring test, and the first list that hits wins; for example, "Chinese
    // & English" gives "chi" because the Chinese keywords come before the English ones.
    for ((keywords, code) in keywordMap) {
        if (keywords.any { lower.contains(it) }) return code
    }
    return ""
}

/** 字幕轨道专用语言显示：始终根据名称智能推断语言，名称无法识别时回退到 language 字段 */
private fun subtitleLangText(name: String, language: String): String {
    // 第一优先级：从名称推断语言
    val fromName = guessLanguageFromName(name)
    // A code guessed from the name takes precedence; for example, a track named "English SDH" with
    // language "chi" is shown as English.
    if (fromName.isNotEmpty()) return languageDisplayName(fromName)
    // 第二优先级：language 字段
    return languageDisplayName(language).ifBlank { I18n.t("未知") }
}

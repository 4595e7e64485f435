package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.common.utils.subtitle.SrtCue
import com.quatano.android.common.utils.subtitle.SrtCues
import com.quatano.android.data.db.VideoEntity

import java.io.File

import org.json.JSONObject

/**
 * Presentation layer for the on-device AI subtitle feature.
 *
 * Derives an [AiSubtitleUiState] from the [AiSubtitleTaskManager] / [SubtitleCacheStore]
 * snapshots for the item being played.
 */
object AiSubtitleUi {

    /** Content key for a video's on-device subtitles. Delegates to [SubtitleCacheStore.contentKeyFor]
     *  so it matches the cache and task keys. */
    fun contentKeyOf(v: VideoEntity): String = SubtitleCacheStore.contentKeyFor(
        v.doubanId, v.videoSrc, v.size, v.filePath)

    /**
     * Derives the full AI-subtitle UI state for the given video.
     *
     * @param manager          shared task manager (singleton state)
     * @param cache            shared cache store
     * @param v                the item currently playing, or null
     * @param selectedPath     the path of the subtitle currently selected; null if none
     * @param skipTranslation  passed through to the resulting state
     * @param cloudRanks pre-fetched cloud ranks for the video, or null when the caller has none.
     *                   When null, only the local ranks are compared.
     * @return the derived [AiSubtitleUiState]; all-hidden defaults when [v] is null
     */
    fun buildUi(
        manager: AiSubtitleTaskManager,
        cache: SubtitleCacheStore,
        v: VideoEntity?,
        selectedPath: String?,
        skipTranslation: Boolean = false,
        cloudRanks: Pair<Int, Int>? = null
    ): AiSubtitleUiState {
        // The defaults hide every control when no item is playing.
        if (v == null) return AiSubtitleUiState()
        // IPTV items never offer AI subtitles.
        if (v.category == "IPTV") return AiSubtitleUiState(false)
        val key = contentKeyOf(v)
        // A blank key cannot address the cache or a task, so the feature is reported unavailable.
        if (key.isBlank()) return AiSubtitleUiState(false)
        val snap = manager.state.value
        // The shared task only describes this video when its key matches and it is still running.
        // Otherwise the state saved for this key is shown, which may be stale.
        val active = snap.contentKey == key && manager.isTaskRunning()
        val displayState = if (active) snap else manager.snapshotFor(key)
        val running = active && (displayState.stage == AiSubtitleTaskManager.Stage.DOWNLOADING_MODEL
            || displayState.stage == AiSubtitleTaskManager.Stage.EXTRACTING
            || displayState.stage == AiSubtitleTaskManager.Stage.RECOGNIZING
            || displayState.stage == AiSubtitleTaskManager.Stage.TRANSLATING)
        // An in-progress stage with no running task means the work was interrupted. It is offered
        // as resumable through canResume rather than shown as running.
        val paused = !active && (displayState.stage == AiSubtitleTaskManager.Stage.DOWNLOADING_MODEL
            || displayState.stage == AiSubtitleTaskManager.Stage.EXTRACTING
            || displayState.stage == AiSubtitleTaskManager.Stage.RECOGNIZING
            || displayState.stage == AiSubtitleTaskManager.Stage.TRANSLATING)
        // The best known ranks are the larger of the local and cloud pairs. For example, local
        // (2,1) and cloud (3,0) give (3,0). Generatable ranks of (3,1) would then set hasBetter.
        val bestKnownRanks = cache.ranksOf(key)
                .let { cr -> if (cloudRanks != null) maxRanks(cr, cloudRanks) else cr }
        // True only when the android-generatable ranks are strictly better than the best known ranks.
        val hasBetter = strictlyGreater(ModelRegistry.androidGeneratableRanks(), bestKnownRanks)
        val tracks = tracksFor(cache, key, displayState)
        return AiSubtitleUiState(
            visible = true,
            running = running,
            stageText = stageText(displayState),
            tracks = tracks,
            selectedPath = selectedPath,
            errorText = if (displayState.stage == AiSubtitleTaskManager.Stage.FAILED) errorText(displayState.error) else null,
            // Resumable when cancelled, paused, or left in an in-progress stage without a running task.
            canResume = (displayState.stage == AiSubtitleTaskManager.Stage.CANCELLED
                || displayState.stage == AiSubtitleTaskManager.Stage.PAUSED
                || paused),
            needsTranslation = displayState.stage == AiSubtitleTaskManager.Stage.DONE
                && displayState.needsTranslation && displayState.detectedLang != "en",
            skipTranslation = skipTranslation,
            canRegenerate = displayState.stage == AiSubtitleTaskManager.Stage.DONE && hasBetter,
            // Header of the saved task; left blank when there is no track to show.
            groupHeader = if (tracks.isEmpty()) "" else groupHeaderFor(cache, key),
            canGenerate = hasBetter
        )
    }

    // Lexicographic comparison: first rank, then second rank.
    private fun strictlyGreater(a: Pair<Int, Int>, b: Pair<Int, Int>) =
        a.first > b.first || (a.first == b.first && a.second > b.second)

    // The lexicographically larger pair; a wins ties.
    private fun maxRanks(a: Pair<Int, Int>, b: Pair<Int, Int>) =
        if (a.first < b.first || (a.first == b.first && a.second < b.second)) b else a

    // Short Chinese alias for a model tier; unknown names are returned trimmed.
    private fun tierName(model: String): String = when (model.trim().lowercase()) {
        "4b" -> "极致"
        "0.6b" -> "轻量"
        "1.7b" -> "精准"
        "base" -> "基础"
        "tiny" -> "极速"
        "small" -> "精准"
        else -> model.trim()
    }

    /** Ordered list of the selectable tracks of the AI subtitle group: 中文 (the translation),
     *  then 双语 (synthesized on demand, only when the detected language is not zh), then the
     *  original-language track (英文 for English sources, otherwise 原文). */
    fun tracksFor(
        cache: SubtitleCacheStore,
        key: String,
        s: AiSubtitleTaskManager.AiSubtitleTaskState
    ): List<AiSubtitleTrack> {
        val out = mutableListOf<AiSubtitleTrack>()
        val cn = cache.chineseSrt(key)
        if (cn.isFile && cn.length() > 0) out.add(AiSubtitleTrack(cn, I18n.t("中文"), true))
        // A Chinese source already matches the 中文 track, so no bilingual mix is offered.
        if (s.detectedLang != "zh") {
            val bi = ensureBilingual(cache, key)
            if (bi != null) out.add(AiSubtitleTrack(bi, I18n.t("双语"), true))
        }
        val or = cache.originalSrt(key)
        if (or.isFile && or.length() > 0) {
            // detectedLang=="en" ⇒ source was English.
            val label = if (s.detectedLang == "en") "英文" else "原文"
            out.add(AiSubtitleTrack(or, I18n.t(label), false))
        }
        return out
    }

    /**
     * The localized group title for an AI-subtitle cache entry. Reads `task.json`, maps the ASR
     * (and, when present, MT) model to its Chinese tier alias and appends it to the localized
     * "AI字幕" label. Entries with a blank ASR model fall back to [ModelRegistry.shortAsrName]
     * of the recorded tier.
     */
    fun groupHeaderFor(cache: SubtitleCacheStore, key: String): String {
        val j: JSONObject? = cache.readTaskJson(key)
        // A missing task.json leaves every field blank, so the header falls back to the plain
        // label.
        val tier = j?.optString("asrModelTier", "")?.trim().orEmpty()
        val asr = j?.optString("asrModel", "")?.trim().orEmpty()
            .ifBlank { if (tier.isNotBlank()) ModelRegistry.shortAsrName(tier) else "" }
        val mt = j?.optString("mtModel", "")?.trim().orEmpty()
        // For asr "0.6b" and mt "4b" this yields "AI字幕 ·轻量/极致". Without an MT model only "·轻量" is
        // appended.
        return if (asr.isBlank()) I18n.t("AI字幕")
        else I18n.t("AI字幕") + " " + (if (mt.isBlank()) "·${tierName(asr)}" else "·${tierName(asr)}/${tierName(mt)}")
    }

    /** Build (or reuse) the mixed bilingual .srt from the original + Chinese translation and
     *  return its file, or null when either side is missing/empty or it could not be written.
     *  Regenerates when either source is newer than the existing file. */
    private fun ensureBilingual(cache: SubtitleCacheStore, key: String): File? {
        return try {
            val or = cache.originalSrt(key)
            val cn = cache.chineseSrt(key)
            if (!or.isFile || or.length() == 0L || !cn.isFile || cn.length() == 0L) return null
            val out = cache.bilingualSrt(key)
            // The existing file is reused only if it is at least as new as both sources. A newer
            // original or translation forces a rebuild.
            val newest = maxOf(or.lastModified(), cn.lastModified())
            if (out.isFile && out.lastModified() >= newest) return out
            val orCues = SrtCues.parse(or.readText())
            val cnCues = SrtCues.parse(cn.readText())
            // A file that parses to no cues yields no bilingual track, even though its length is
            // non-zero.
            if (orCues.isEmpty() || cnCues.isEmpty()) return null
            // Cues are paired by index, not by time. Extra cues in the longer file are dropped,
            // and timings always come from the original.
            val n = minOf(orCues.size, cnCues.size)
            val merged = ArrayList<SrtCue>(n)
            for (i in 0 until n) {
                // When both sides carry the same text after trimming, it is shown once. Otherwise
                // the Chinese line goes above the original.
                val text = if (cnCues[i].text.trim() == orCues[i].text.trim()) cnCues[i].text
                           else cnCues[i].text + "\n" + orCues[i].text
                merged.add(SrtCue(orCues[i].startMs, orCues[i].endMs, text))
            }
            // Writing to a temporary file first means a partly written file is never picked up as
            // the bilingual track.
            val tmp = File(out.parentFile, out.name + ".tmp")
            tmp.writeText(SrtCues.serialize(merged))
            // A rename onto an existing file can fail on some filesystems. The target is deleted
            // and the rename retried once, and null is returned if it fails again.
            if (!tmp.renameTo(out)) {
                out.delete()
                if (!tmp.renameTo(out)) return null
            }
            out
        } catch (e: Exception) { null }
    }

    fun stageText(s: AiSubtitleTaskManager.AiSubtitleTaskState): String {
        val t = when (s.stage) {
            AiSubtitleTaskManager.Stage.DOWNLOADING_MODEL ->
                if (s.downloadingMt) I18n.t("下载翻译模型中…（约 1GB）") else I18n.t("下载识别模型中…")
            AiSubtitleTaskManager.Stage.EXTRACTING -> I18n.t("提取音频中…")
            AiSubtitleTaskManager.Stage.RECOGNIZING -> I18n.t("识别中…")
            AiSubtitleTaskManager.Stage.TRANSLATING -> I18n.t("翻译中…")
            AiSubtitleTaskManager.Stage.PAUSED -> I18n.t("已暂停")
            else -> return ""
        }
        // A translation lookup that returns empty suppresses the whole stage line, including
        // progress.
        if (t.isEmpty()) return ""
        // Zero progress is omitted, while 42 gives "识别中… (42%)".
        var text = if (s.progress > 0) "$t (${s.progress}%)" else t
        val detail = s.downloadDetail
        // Download detail appears on its own line, and only while a model is downloading.
        if (s.stage == AiSubtitleTaskManager.Stage.DOWNLOADING_MODEL && !detail.isNullOrBlank()) {
            text = text + "\n" + detail
        }
        return text
    }

    /**
     * Several codes share one message, and null or unknown codes get the generic failure text.
     */
    fun errorText(error: String?): String {
        return when (error) {
            "write_failed" -> I18n.t("音频解码失败")
            "checksum_mismatch" -> I18n.t("文件校验失败")
            "no_audio_stream" -> I18n.t("无音轨")
            "open_failed" -> I18n.t("无法打开视频文件")
            "no_audio_decoded" -> I18n.t("音频解码失败")
            "no_speech" -> I18n.t("未识别到对白")
            "registry_missing" -> I18n.t("模型下载失败")
            "model_error" -> I18n.t("模型加载失败")
            "no_space" -> I18n.t("磁盘空间不足")
            "engine_error" -> I18n.t("模型加载失败")
            "http_error" -> I18n.t("模型下载失败")
            "wav_error" -> I18n.t("音频解码失败")
            "size_mismatch" -> I18n.t("文件校验失败")
            "decoder_failed" -> I18n.t("音频解码失败")
            "engine_init" -> I18n.t("引擎初始化失败")
            "network" -> I18n.t("模型下载失败")
            else -> I18n.t("生成失败")
        }
    }
}

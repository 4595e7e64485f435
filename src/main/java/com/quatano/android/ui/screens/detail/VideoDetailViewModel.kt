/*
 * Backs the detail screen for one stored video, found by `videoId`: it exposes the video,
 * favourite flag, download task, AI subtitle UI state and one-shot toasts as StateFlows. Preview
 * playback runs on the shared MPV engine. A 3-second sampler and `stopPreview` write the position
 * back to the progress rows that `resolveStartPositionUs` later reads. AI subtitle work goes to
 * the app-level task manager. Its state changes rebuild the subtitle UI and hot-reload the
 * selected track while recognition or translation runs. The TMDB flow has two steps: `searchMatch`
 * lists candidates, then `confirmMatch` fetches details and overwrites the stored video.
 */
package com.quatano.android.ui.screens.detail

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTrack
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUi
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUiState
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.metadata.MatchCandidate
import com.quatano.android.data.metadata.QuotaExhaustedException
import com.quatano.android.data.metadata.TmdbScraper
import com.quatano.android.data.model.VideoData
import com.quatano.android.download.DownloadTask
import com.quatano.android.player.MpvPlayerEngine
import com.quatano.android.player.Playable
import com.quatano.android.player.PlayerState
import com.quatano.android.service.AiSubtitleService
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn

/** 影片详情页。AI 字幕生成/翻译由应用级 [AiSubtitleTaskManager] 驱动；
 *  预览播放使用全局 PlayerController 的 MPV 引擎（离开页面时在 onCleared 中停止）。 */
class VideoDetailViewModel(
    app: Application,
    private val videoId: Long,
) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException unless the Application is AVPlayerApplication, so this
     * ViewModel can only be built inside that app.
     */
    private val container = (app as AVPlayerApplication).container
    private val repository = container.videoRepository
    private val downloadManager = container.downloadManager
    private val sourceManager = container.sourceManager
    private val tmdbScraper = container.tmdbScraper

    /**
     * Emits null until the first database row arrives. Most actions below read `video.value` and
     * silently return while it is still null. `Lazily` keeps the upstream alive for the
     * ViewModel's lifetime once anything collects it.
     */
    val video: StateFlow<VideoEntity?> = repository.observeById(videoId)
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    // 收藏 = AppPreferences.favoriteKeys 中的一项。
    private val preferences = container.preferences
    /**
     * A non-blank videoSrc wins; only a blank one falls back to filePath. A video with videoSrc ""
     * and filePath "/a.mkv" is keyed "/a.mkv".
     */
    private fun favoriteKeyOf(v: VideoEntity): String = v.videoSrc.ifBlank { v.filePath }
    /**
     * Stays false while the video is null, even if the favourite set already holds its key.
     */
    val isFavorite: StateFlow<Boolean> =
        combine(preferences.favoriteKeys, video) { keys, v ->
            v != null && favoriteKeyOf(v) in keys
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Takes the key from the snapshot at call time, so a tap before the video loads does nothing.
     */
    fun toggleFavorite() {
        val v = video.value ?: return
        viewModelScope.launch { preferences.toggleFavorite(favoriteKeyOf(v)) }
    }

    // 详情页预览使用 PlayerController 中 key 为 "MPV" 的引擎。
    private val playerController = container.playerController
    /**
     * The engine is looked up again on every access. The cast fails if the "MPV" entry is not an
     * MpvPlayerEngine.
     */
    val previewEngine: MpvPlayerEngine get() = playerController.getEngine("MPV") as MpvPlayerEngine
    val playerState: StateFlow<PlayerState> get() = previewEngine.state
    /**
     * Gates both the periodic progress writes and `stopPreview`. Only `startPreview` sets it and
     * only `stopPreview` clears it.
     */
    private var previewStarted = false

    /**
     * `sample` emits at most one state every 3 s, so progress is written no more than once per
     * window. States with zero position are skipped.
     */
    init {
        // MPV 预览播放中定期保存进度（节流 3s）。IPTV 不记进度。
        previewEngine.state
            .sample(3_000)
            .onEach { s ->
                if (previewStarted && s.positionUs > 0) persistPreviewProgress(s.positionUs)
            }
            .launchIn(viewModelScope)
    }

    /** 启动预览播放（MPV）。恢复上次进度；若已播完则从头。 */
    fun startPreview() {
        // Logs and returns without touching the engine or `previewStarted` when there is no video
        // or no usable source.
        val v = video.value ?: run { Log.w("AVDetail", "startPreview: video null"); return }
        val src = v.videoSrc?.ifBlank { null } ?: v.filePath?.ifBlank { null }
            ?: run { Log.w("AVDetail", "startPreview: no src"); return }
        // The resolved URL also keys the header lookup passed to the player below.
        val url = sourceManager.resolveStreamUrl(v.sourceId, src)
        Log.d("AVDetail", "startPreview sourceId=${v.sourceId} url=$url")
        // Set before the coroutine starts, so an immediate `stopPreview` still stops the engine
        // even if `play` has not run yet.
        previewStarted = true
        viewModelScope.launch {
            // Resolved inside the coroutine because reading the shared progress row is a suspend
            // call.
            val startUs = resolveStartPositionUs(v)
            previewEngine.play(
                Playable(
                    url,
                    v.title.ifBlank { "" },
                    sourceManager.resolvePlayHeaders(url),
                    startUs,
                    true,
                ),
            )
        }
    }

    /**
     * Chooses pause or resume from the current state snapshot, not from a stored flag.
     */
    fun togglePlayPause() { if (playerState.value.isPlaying) previewEngine.pause() else previewEngine.resume() }

    /** 页面离开时停止预览并落盘进度。 */
    fun stopPreview() {
        // Makes repeated calls harmless; `onCleared` also calls this.
        if (!previewStarted) return
        previewStarted = false
        // The position is captured before `stop()`, which may reset the engine state.
        val s = previewEngine.state.value
        // 保存进度：用 appScope（页面销毁后协程可能被取消，用全局 scope 保证落库）
        if (s.positionUs > 0) {
            // Launched on the app scope so the write can still finish after `viewModelScope` is
            // cancelled in `onCleared`.
            container.appScope.launch { persistPreviewProgress(s.positionUs) }
        }
        // Any exception from `stop` is swallowed so it cannot escape from `onCleared`.
        runCatching { previewEngine.stop() }
    }

    /** 决定起播位置：恢复进度；若已接近片尾（≥90%）视为看完，从头播。 */
    private suspend fun resolveStartPositionUs(v: VideoEntity): Long {
        // IPTV always starts from zero because no progress is kept for it.
        if (v.category == "IPTV") return 0L
        // Prefers the progress row shared by videoSrc/doubanId and falls back to this entity's own
        // fields.
        val row = repository.getSharedProgressRow(v.videoSrc, v.doubanId) ?: v
        var progressMs = row.progress
        val durMs = row.duration.takeIf { it > 0 } ?: v.duration
        // 进度明显超过时长两倍时视为毫秒值，先换算再判断看完
        if (durMs > 0 && progressMs > 2 * durMs) progressMs /= 1000
        val knownDurMs = durMs.takeIf { it > 0 }
        // Integer 90% threshold: with duration 100,000 ms, any progress ≥ 90,000 restarts from 0.
        // With an unknown duration, playback always resumes.
        if (knownDurMs != null && progressMs >= knownDurMs * 9 / 10) return 0L
        // Milliseconds to microseconds, with negative progress clamped to 0. For example, 8,000 ms
        // becomes 8,000,000 µs.
        return (progressMs.coerceAtLeast(0L)) * 1000L
    }

    /** 预览播放中落盘当前位置到进度表（IPTV 不记）。 */
    private suspend fun persistPreviewProgress(positionUs: Long) {
        val v = video.value ?: return
        if (v.category == "IPTV") return
        // Positions under 1,000 µs truncate to 0 ms and are not written.
        val posMs = positionUs / 1000L
        if (posMs <= 0) return
        val now = System.currentTimeMillis()
        val engine = previewEngine.state.value.engine
        // The engine's duration (µs → ms) is used when positive; otherwise the entity's stored
        // duration is kept.
        val durMs = previewEngine.state.value.durationUs.takeIf { it > 0 }?.let { it / 1000L }
            ?: v.duration
        // Copies the current snapshot, so fields edited elsewhere in the meantime would be
        // overwritten by this upsert.
        val viewed = v.copy(duration = durMs, progress = posMs, playerEngine = engine, lastWatchedAt = now)
        repository.upsert(viewed)
        // Also updates every shared row keyed by doubanId and by videoSrc, so other entries for
        // the same content resume at the same point. Blank keys are skipped.
        viewed.doubanId?.takeIf { it.isNotBlank() }?.let { repository.updateProgressByDoubanId(it, posMs, now) }
        viewed.videoSrc?.takeIf { it.isNotBlank() }?.let { repository.updateProgressBySrc(it, posMs, now) }
    }

    /** 预览 seek（微秒）。 */
    fun seekTo(positionUs: Long) { previewEngine.seekTo(positionUs.coerceAtLeast(0L)) }

    // ---------- AI 字幕（生成/翻译），任务由 AiSubtitleTaskManager 在应用级持有 ----------
    private val aiManager = container.aiSubtitleTaskManager
    private val aiCache = container.subtitleCacheStore
    private val cloud = container.subtitleCloudService

    /** 当前选中的 AI 字幕轨文件路径（未选为 null）。 */
    private val _selectedAiTrack = MutableStateFlow<String?>(null)

    /**
     * Rebuilt as a whole by `refreshAiUi`; nothing writes parts of it.
     */
    val aiUi: StateFlow<AiSubtitleUiState>
        get() = _aiUi
    private val _aiUi = MutableStateFlow(AiSubtitleUiState())

    val aiSkipTranslation: StateFlow<Boolean>
        get() = _aiSkipTranslation
    private val _aiSkipTranslation = MutableStateFlow(false)
    /**
     * -1 means no hot reload has happened in the current run; otherwise it holds the task progress
     * at the last reload.
     */
    private var lastAiReloadProgress = -1

    val toast: StateFlow<String?>
        get() = _toast
    private val _toast = MutableStateFlow<String?>(null)

    /** 云端字幕是否已为本影片取过一次。 */
    private var cloudFetched = false

    /** 云端字幕返回的排名信息，传给 UI 构建。 */
    private var cloudRanks: Pair<Int, Int>? = null

    /**
     * Two collectors: manager-state changes refresh the UI and may reload the subtitle track, and
     * video emissions refresh the UI.
     */
    init {
        // 任务态变化 → 刷新 UI 状态（进度/标签/阶段）；流式字幕落盘后节流热重载。
        viewModelScope.launch {
            aiManager.state.collect {
                refreshAiUi()
                maybeReloadAiWatermark()
            }
        }
        // 影片加载/切换 → 刷新 UI；云端字幕取一次。
        viewModelScope.launch {
            video.collect { v ->
                refreshAiUi()
                // `cloudFetched` is set before the suspend call, so later re-emissions of the
                // video never trigger a second cloud fetch in this ViewModel.
                if (v != null && !cloudFetched) {
                    cloudFetched = true
                    fetchCloudSubtitle(v)
                }
            }
        }
    }

    fun consumeToast() { _toast.value = null }

    /**
     * The new flag is read by both `buildUi` and the next `startAiSubtitle`.
     */
    fun setAiSkipTranslation(v: Boolean) { _aiSkipTranslation.value = v; refreshAiUi() }

    /**
     * Ranks are stored before `refreshAiUi` so the rebuilt UI can include them. Only an applied
     * result with an AI track selected reloads the player.
     */
    private suspend fun fetchCloudSubtitle(v: VideoEntity) {
        val outcome = cloud.fetchBetterFor(v)
        cloudRanks = outcome.cloudRanks
        // 云端字幕已应用且已选中 AI 轨 → 热重载字幕轨。
        if (outcome.applied && _selectedAiTrack.value != null) {
            previewEngine.reloadSubtitleTrack()
        }
        refreshAiUi()
        if (outcome.toast != null) _toast.value = outcome.toast
    }

    /** 同步 UI 状态（按影片/管理器态构建视图 UI）。 */
    private fun refreshAiUi() {
        // Feeds the video snapshot, selected track path, skip flag and cloud ranks into one
        // rebuild. Callers must update those inputs first.
        _aiUi.value = AiSubtitleUi.buildUi(aiManager, aiCache, video.value, _selectedAiTrack.value, _aiSkipTranslation.value, cloudRanks)
        // 诊断日志：字幕按钮 UI 决策。
        val current = video.value
        val category = current?.category
        val contentKey = if (current != null) AiSubtitleUi.contentKeyOf(current) else ""
        Log.i("AiSub", "refreshAiUi id=${current?.id} category='$category' key='$contentKey' visible=${_aiUi.value.visible} stage=${aiManager.state.value.stage} tracks=${_aiUi.value.tracks.size} aiTrack=${_selectedAiTrack.value}")
    }

    /** 任务运行中：新字幕写盘（progress 增）后热重载到预览实例，水印逐行出现。 */
    private fun maybeReloadAiWatermark() {
        val v = video.value ?: return
        val s = aiManager.state.value
        // Reloads only when the running task belongs to this video's content key.
        val sameContent = s.contentKey == AiSubtitleUi.contentKeyOf(v)
        val running = s.stage == AiSubtitleTaskManager.Stage.RECOGNIZING
            || s.stage == AiSubtitleTaskManager.Stage.TRANSLATING
        if (running && sameContent && _selectedAiTrack.value != null) {
            // Throttles to every 5 progress points. From -1 it reloads at once and records, say,
            // 0; then 3 is skipped and 5 reloads.
            if (lastAiReloadProgress < 0 || s.progress - lastAiReloadProgress >= 5) {
                lastAiReloadProgress = s.progress
                previewEngine.reloadSubtitleTrack()
            }
        } else if (s.stage == AiSubtitleTaskManager.Stage.DONE && sameContent && _selectedAiTrack.value != null && lastAiReloadProgress >= 0) {
            lastAiReloadProgress = -1
            previewEngine.reloadSubtitleTrack()   // 完成后最后刷新一次
        } else if (!running) {
            // Any other non-running stage just resets the counter, so the next run reloads
            // immediately.
            lastAiReloadProgress = -1
        }
    }

    fun startAiSubtitle() {
        val v = video.value ?: return
        // IPTV 直播源不支持生成字幕。
        if (v.category == "IPTV") { _toast.value = I18n.t("直播源不支持生成字幕"); return }
        // Same source preference as preview: videoSrc, then filePath. Neither usable shows a
        // toast.
        val src = v.videoSrc?.ifBlank { null } ?: v.filePath?.ifBlank { null }
            ?: run { _toast.value = I18n.t("无法识别影片内容"); return }
        viewModelScope.launch {
            val url = sourceManager.resolveStreamUrl(v.sourceId, src, true)
            // A blank resolved URL is treated as unrecognisable content.
            if (url.isBlank()) { _toast.value = I18n.t("无法识别影片内容"); return@launch }
            val headers = sourceManager.resolvePlayHeaders(url)
            // The three preferences are read once here; later changes do not affect this run.
            val tier = preferences.aiAsrTier.first()
            val accelerated = preferences.aiAsrGpuAccelerated.first()
            val mtGpu = preferences.aiMtGpuAccelerated.first()
            // Passes the preview's currently selected audio index. Duration goes from ms to
            // seconds, with 0.0 when unknown; for example, 5,400,000 ms becomes 5400.0.
            val status = aiManager.start(
                AiSubtitleTaskManager.StartRequest(
                    AiSubtitleUi.contentKeyOf(v),
                    v.title.ifBlank { "" },
                    url,
                    headers,
                    previewEngine.state.value.selectedAudioIndex,
                    _aiSkipTranslation.value,
                    tier,
                    accelerated,
                    mtGpu,
                    if (v.duration > 0) v.duration / 1000.0 else 0.0,
                    v.tmdbId,
                    v.doubanId,
                    v.year,
                ),
            )
            // Only STARTED launches the foreground service; the other two statuses only set a
            // toast.
            when (status) {
                AiSubtitleTaskManager.StartStatus.STARTED ->
                    AiSubtitleService.start(getApplication())
                AiSubtitleTaskManager.StartStatus.ALREADY_RUNNING ->
                    _toast.value = I18n.t("已有任务进行中")
                AiSubtitleTaskManager.StartStatus.INVALID_KEY ->
                    _toast.value = I18n.t("无法识别影片内容")
            }
        }
    }

    /** 重新生成 = 删除本地 AI 字幕缓存 + 重跑。非运行中才允许，运行中提示。 */
    fun regenerateAiSubtitle() {
        val v = video.value ?: return
        // `ifBlank { return }` returns from the whole function when the content key is blank.
        val key = AiSubtitleUi.contentKeyOf(v).ifBlank { return }
        val s = aiManager.state.value
        // The busy check only applies when the manager's task is for this same content and in one
        // of these four stages.
        if (s.contentKey == key && s.stage in setOf(
                AiSubtitleTaskManager.Stage.DOWNLOADING_MODEL, AiSubtitleTaskManager.Stage.EXTRACTING,
                AiSubtitleTaskManager.Stage.RECOGNIZING, AiSubtitleTaskManager.Stage.TRANSLATING,
            )
        ) { _toast.value = I18n.t("已有任务进行中"); return }
        // The cache entry is deleted and the selection cleared before restarting, so the UI drops
        // the old tracks first.
        aiCache.deleteEntry(key)
        _selectedAiTrack.value = null
        refreshAiUi()
        startAiSubtitle()
    }

    /** 取消运行中 AI 任务。 */
    fun cancelAiSubtitle() {
        // Acts on the manager's task, whatever content it belongs to.
        aiManager.cancel()
    }

    fun pauseAiSubtitle() {
        aiManager.pause()
    }

    /** 手动切换 AI 字幕轨。 */
    fun selectAiSubtitle(track: AiSubtitleTrack) {
        // The path is recorded first because `maybeReloadAiWatermark` and `fetchCloudSubtitle`
        // only reload when a track is selected.
        _selectedAiTrack.value = track.file.absolutePath
        previewEngine.importExternalSubtitle(Uri.fromFile(track.file))
        refreshAiUi()
    }

    // ---------- 详情页预览播放控制 ----------

    /** 相对进度 seek（ms 为单位的偏移，> 0 快进，< 0 快退）。 */
    fun seekRelative(ms: Long) {
        val pos = previewEngine.state.value.positionUs
        // A negative position counts as 0, and the result is clamped at 0. At 5,000,000 µs with ms
        // = -10,000, the target is -5,000,000, so it seeks to 0.
        previewEngine.seekTo((pos.coerceAtLeast(0L) + ms * 1000L).coerceAtLeast(0L))
    }

    /** 播放速度调节（最低 0.1x）。 */
    fun setSpeed(speed: Float) {
        // Only a lower bound is applied; no upper limit is enforced here.
        previewEngine.setSpeed(speed.coerceAtLeast(0.1f))
    }

    /** 音量调节（0.0..1.0）。 */
    fun setVolume(volume: Float) {
        // Out-of-range values are clamped; for example, 1.5 becomes 1.0.
        previewEngine.setVolume(volume.coerceIn(0f, 1f))
    }

    // ---------- 离线缓存 ----------
    val download: StateFlow<DownloadTask?> = downloadManager.tasks
        .map { tasks -> tasks.firstOrNull { it.videoId == videoId } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** 发起离线缓存，由应用级 DownloadManager 持有。 */
    fun startDownload() {
        val v = video.value ?: return
        // Returns silently when there is no usable source, unlike `startAiSubtitle`, which shows a
        // toast.
        val src = v.videoSrc?.ifBlank { null } ?: v.filePath?.ifBlank { null } ?: return
        viewModelScope.launch { downloadManager.enqueue(videoDataOf(v), src) }
    }

    /** 暂停/继续/取消当前缓存任务。 */
    fun pauseDownload() { download.value?.id?.let { viewModelScope.launch { downloadManager.pause(it) } } }
    /**
     * Does nothing when no download task matches this video.
     */
    fun resumeDownload() { download.value?.id?.let { viewModelScope.launch { downloadManager.resume(it) } } }
    /**
     * Called directly rather than inside a coroutine, unlike pause and resume.
     */
    fun cancelDownload() { download.value?.id?.let { downloadManager.cancel(it) } }

    // ---------- 删除视频 ----------
    /** 删除本条视频。 */
    fun deleteVideo() {
        // Deletes by the constructor id, so it works even before the video has loaded.
        viewModelScope.launch { repository.deleteById(videoId) }
    }

    // ---------- 联网刮削的手动确认流程 ----------

    /** 额度耗尽提示，由 consumeQuotaToast 清除。 */
    private val _quotaToast = MutableStateFlow<String?>(null)
    /**
     * Set by `searchMatch` and `confirmMatch` when the quota runs out.
     */
    fun getQuotaToast(): StateFlow<String?> = _quotaToast
    fun consumeQuotaToast() { _quotaToast.value = null }

    /** 按关键词（可选年份）列出 TMDB 候选让用户选（不自动取第一条）。
     *  额度耗尽（[QuotaExhaustedException]）时提示并返回空表。 */
    suspend fun searchMatch(q: String, y: String?): List<MatchCandidate> {
        // Only QuotaExhaustedException is caught; any other failure propagates to the caller.
        return try {
            tmdbScraper.searchList(q, y)
        } catch (e: QuotaExhaustedException) {
            Log.w("AVDetail", "searchMatch quota exhausted: ${e.message}")
            _quotaToast.value = e.message ?: "刮削额度已用完，开通会员后继续使用"
            emptyList()
        }
    }

    /** 用户在候选里挑一条后调用：取该条完整详情 → 下载海报本地化 → 用 TMDB 字段更新影片。
     *  回调 (成功?, 匹配标题或提示)，失败返回 (false, "") 或额度耗尽提示。 */
    fun confirmMatch(candidate: MatchCandidate, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Without a loaded video the callback reports failure with an empty message.
            val v = video.value ?: run { onDone(false, ""); return@launch }
            val detail = try {
                tmdbScraper.fetchDetailByTmdb(candidate.tmdbId, candidate.mediaType)
            } catch (e: QuotaExhaustedException) {
                // 额度耗尽：提示，不落库。
                Log.w("AVDetail", "confirmMatch quota exhausted: ${e.message}")
                val msg = e.message ?: "刮削额度已用完，开通会员后继续使用"
                _quotaToast.value = msg
                onDone(false, msg)
                return@launch
            }
            // A missing result or a non-positive id counts as failure, and nothing is saved.
            if (detail == null || detail.tmdbId <= 0) { onDone(false, ""); return@launch }
            // 海报本地化（失败保留原海报，不中断保存）
            val src = v.videoSrc?.ifBlank { null } ?: v.filePath
            // A null result keeps the existing poster below.
            val localPoster = tmdbScraper.downloadPoster(detail.posterPath, src)
            // Blank TMDB fields fall back to current values. Rating is formatted to one decimal in
            // Locale.US, so 7.66 becomes "7.7". The imdbId is stored in doubanId when non-blank.
            // Duration is only filled when unknown: 120 minutes gives 7,200,000 ms.
            val updated = v.copy(
                title = detail.title.ifBlank { v.title },
                tmdbId = detail.tmdbId.toString(),
                overview = detail.overview.ifBlank { v.overview },
                rating = if (detail.rating > 0) String.format(Locale.US, "%.1f", detail.rating) else v.rating,
                year = detail.year.ifBlank { v.year },
                genres = detail.genres, directors = detail.directors,
                actors = detail.cast.joinToString(", ") { p -> p.name },
                writers = detail.writers, doubanId = detail.imdbId.ifBlank { v.doubanId },
                rated = detail.rated.ifBlank { v.rated }, nameEn = detail.titleEn.ifBlank { v.nameEn },
                category = if (v.category.isBlank()) v.category else {
                    // Keeps the part before the first '/' and replaces the suffix. "X/anything"
                    // becomes "X/电视剧" for TV. A category without '/' keeps its whole text as the
                    // head.
                    val head = v.category.substringBefore('/')
                    if (detail.isTv()) "$head/电视剧" else "$head/电影"
                },
                videoType = if (detail.isTv()) "tv" else v.videoType,
                poster = localPoster ?: v.poster,
                duration = if (v.duration > 0) v.duration else detail.runtimeMinutes * 60_000L,
                personsJson = TmdbScraper.personsJsonOf(detail).ifBlank { v.personsJson },
            )
            // Written as a whole-row upsert of the copied snapshot. The `video` flow then re-emits
            // the updated row.
            repository.upsert(updated)
            onDone(true, detail.title)
        }
    }

    // ---------- 离线缓存（桥 VideoEntity → 应用级 DownloadManager） ----------
    private fun videoDataOf(v: VideoEntity) = VideoData(v.id, v.title)

    /**
     * Stops the preview and saves progress before the scope is cancelled.
     */
    override fun onCleared() {
        stopPreview()   // 离开页面时停止预览并保存进度
        super.onCleared()
    }

    /**
     * Needed because the ViewModel takes the video id as a constructor argument.
     */
    class Factory(
        private val app: Application,
        private val videoId: Long,
    ) : ViewModelProvider.AndroidViewModelFactory(app) {
        /**
         * Returns this ViewModel for any requested class; callers must only ask for
         * VideoDetailViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            VideoDetailViewModel(app, videoId) as T
    }
}

/*
 * Drives the player screen for one video id. Once the repository first emits the video record, it
 * resolves the stream URL and headers through SourceManager, picks a resume position and hands a
 * Playable to whichever PlayerEngine the PlayerController currently holds. Playback state and
 * track lists are re-exposed as StateFlows that re-subscribe whenever the engine is switched, and
 * a sampled state stream writes progress back to the repository every few seconds. Preference
 * flows feed caption style and display options into both the UI flows and the engine. DLNA
 * casting, external subtitle alignment and AI subtitle tasks each keep their own flows here, and
 * they pause, reload or re-import into the current engine as they progress.
 */
package com.quatano.android.ui.screens.player

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager.Stage
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTrack
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUi
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUiState
import com.quatano.android.common.utils.aisubtitle.SubtitleCacheStore
import com.quatano.android.common.utils.aisubtitle.SubtitleCloudService
import com.quatano.android.common.utils.cast.DlnaCastService
import com.quatano.android.common.utils.cast.DlnaDevice
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.common.utils.subtitle.EnvelopeAligner
import com.quatano.android.common.utils.subtitle.SrtCues
import com.quatano.android.data.AppContainer
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.CaptionStyle
import com.quatano.android.data.repository.VideoRepository
import com.quatano.android.data.source.SourceManager
import com.quatano.android.download.DownloadManager
import com.quatano.android.download.DownloadState
import com.quatano.android.player.AudioTrackInfo
import com.quatano.android.player.Media3PlayerEngine
import com.quatano.android.player.Playable
import com.quatano.android.player.PlayerController
import com.quatano.android.player.PlayerEngine
import com.quatano.android.player.PlayerState
import com.quatano.android.player.SubtitleTrackInfo
import com.quatano.android.player.VideoTrackDetail
import com.quatano.android.service.AiSubtitleService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn

/**
 * 播放页 ViewModel:引擎路由、进度写回、DLNA 投屏、字幕/音轨记忆、播放选项、
 * 外部字幕同步与 AI 字幕。
 */
class PlayerViewModel(
    app: Application,
    private val videoId: Long,
) : AndroidViewModel(app) {

    /**
     * Every collaborator comes from the application-wide container, so the cast to
     * AVPlayerApplication must hold or construction throws ClassCastException.
     */
    private val container: AppContainer = (app as AVPlayerApplication).container
    private val repository: VideoRepository = container.videoRepository
    private val sourceManager: SourceManager = container.sourceManager
    private val playerController: PlayerController = container.playerController
    private val prefs: AppPreferences = container.preferences
    private val dlnaCastService: DlnaCastService = container.dlnaCastService
    // 下载完成后优先用本地文件
    private val downloadManager: DownloadManager = container.downloadManager

    // 当前引擎,始终从 PlayerController 读取(切引擎后即指向新实例)
    val engine: PlayerEngine get() = playerController.currentEngine

    // 状态与轨道流跟随当前引擎(切引擎后改读新引擎)
    private val _engine = MutableStateFlow(engine)
    /**
     * Builds a flow that reads pick from whichever engine _engine holds; flatMapLatest drops the
     * old engine's flow when switchEngine pushes a new instance. The seed value is read
     * synchronously at construction and sharing starts eagerly, so value is usable before the UI
     * subscribes. _engine must be updated after every PlayerController.switchTo, or these flows
     * keep reporting the old engine.
     */
    private fun <T> follow(pick: (PlayerEngine) -> StateFlow<T>): StateFlow<T> =
        _engine.flatMapLatest(pick).stateIn(viewModelScope, SharingStarted.Eagerly, pick(engine).value)

    val state: StateFlow<PlayerState> = follow { it.state }
    val subtitleTracks: StateFlow<List<SubtitleTrackInfo>> = follow { it.subtitleTracks }
    val audioTracks: StateFlow<List<AudioTrackInfo>> = follow { it.audioTracks }
    val videoTrack: StateFlow<VideoTrackDetail> = follow { it.videoTrack }

    /**
     * Seeded from the name the engine itself reports and afterwards changed only by switchEngine,
     * which compares against it to skip a switch to the same engine.
     */
    private val _engineName = MutableStateFlow(engine.state.value.engine)
    val engineName: StateFlow<String> = _engineName

    /** 当前视频是否直播(IPTV)源 */
    private val _isIptv = MutableStateFlow(false)
    val isIptv: StateFlow<Boolean> = _isIptv

    // ---- 字幕/音轨当前选择索引 ----
    private val _selectedSubtitleIndex = MutableStateFlow<Int?>(null)
    val selectedSubtitleIndex: StateFlow<Int?> = _selectedSubtitleIndex
    private val _selectedAudioIndex = MutableStateFlow<Int?>(null)
    val selectedAudioIndex: StateFlow<Int?> = _selectedAudioIndex

    // ---- 字幕样式(由 prefs 同步)----
    private val _captionStyle = MutableStateFlow(CaptionStyle())
    val captionStyle: StateFlow<CaptionStyle> = _captionStyle

    // ---- 播放选项(持久化在 prefs)----
    private val _screenMirror = MutableStateFlow(false)
    val screenMirror: StateFlow<Boolean> = _screenMirror
    private val _listenVideo = MutableStateFlow(false)
    val listenVideo: StateFlow<Boolean> = _listenVideo
    private val _avoidNotch = MutableStateFlow(false)
    val avoidNotch: StateFlow<Boolean> = _avoidNotch
    private val _superResolution = MutableStateFlow(false)
    val superResolution: StateFlow<Boolean> = _superResolution
    /**
     * Holds a display-ratio label that is passed unchanged to the engine; setScaleCustom writes
     * the custom-ratio label here itself.
     */
    private val _aspectRatio = MutableStateFlow("原始比例")
    val aspectRatio: StateFlow<String> = _aspectRatio

    /** 自定义显示比例的缩放百分比(10~400);setScaleCustom 同时把显示比例置为「自定义比例」。 */
    private val _scaleCustomPct = MutableStateFlow(100)
    val scaleCustomPct: StateFlow<Int> = _scaleCustomPct

    // ---- DLNA 投屏:面板开合 / 扫描 / 设备列表 / 错误 / 手动 IP ----
    private val _dlnaOpen = MutableStateFlow(false)
    val dlnaOpen: StateFlow<Boolean> = _dlnaOpen
    private val _dlnaScanning = MutableStateFlow(false)
    val dlnaScanning: StateFlow<Boolean> = _dlnaScanning
    private val _dlnaDevices = MutableStateFlow<List<DlnaDevice>>(emptyList())
    val dlnaDevices: StateFlow<List<DlnaDevice>> = _dlnaDevices
    /**
     * Name of the device a cast is being attempted on; it is set before the network call in
     * castToDevice and cleared on both success and failure, so it marks only the pending attempt.
     */
    private val _dlnaCastingTo = MutableStateFlow<String?>(null)
    val dlnaCastingTo: StateFlow<String?> = _dlnaCastingTo
    private val _dlnaError = MutableStateFlow<String?>(null)
    val dlnaError: StateFlow<String?> = _dlnaError
    private val _dlnaManualIp = MutableStateFlow("")
    val dlnaManualIp: StateFlow<String> = _dlnaManualIp
    private val _dlnaManualScanning = MutableStateFlow(false)
    val dlnaManualScanning: StateFlow<Boolean> = _dlnaManualScanning
    // 当前是否正在投屏到 DLNA(设备名显示)
    private val _dlnaCasting = MutableStateFlow(false)
    val dlnaCasting: StateFlow<Boolean> = _dlnaCasting
    private val _dlnaDeviceName = MutableStateFlow("")
    val dlnaDeviceName: StateFlow<String> = _dlnaDeviceName

    // ---- 字幕同步(归一化包络互相关,见 EnvelopeAligner / SrtCues)----
    private val _subtitleSyncing = MutableStateFlow(false)
    val subtitleSyncing: StateFlow<Boolean> = _subtitleSyncing
    /**
     * An empty string means no message. A StateFlow ignores an assignment equal to its current
     * value, so the same text only shows again after consumeToast clears it.
     */
    private val _toast = MutableStateFlow("")
    val toast: StateFlow<String> = _toast
    /** 最近导入的外部字幕 uri,用于「同步当前字幕」对其整体平移 */
    private var lastExternalSubtitleUri: Uri? = null
    /**
     * Maps EnvelopeAligner error codes to user-facing messages that are then passed through
     * I18n.t; a code missing from the map falls back to a generic analysis-failure message in
     * runSubtitleSync.
     */
    private val ENVELOPE_ERRORS = mapOf(
        "open_failed" to "无法打开视频文件",
        "no_audio_stream" to "视频无可用音轨",
        "no_decoder" to "音频解码器不可用",
        "no_audio_decoded" to "音频解码失败",
        "no_speech_energy" to "音频无有效内容",
        "no_subtitle_coverage" to "字幕未覆盖分析窗口",
        "bad_cues" to "字幕时间轴解析失败",
    )

    // ---- AI 字幕 ----
    private val aiManager: AiSubtitleTaskManager = container.aiSubtitleTaskManager
    private val aiCache: SubtitleCacheStore = container.subtitleCacheStore
    private val cloud: SubtitleCloudService = container.subtitleCloudService
    /**
     * Absolute path of the AI subtitle file currently loaded, or null. A non-null value is what
     * lets cloud fetches and AI progress updates call reloadSubtitleTrack; a manual subtitle
     * choice or an engine switch clears it.
     */
    private val _selectedAiTrack = MutableStateFlow<String?>(null)
    private val _aiUi = MutableStateFlow(AiSubtitleUiState())
    val aiUi: StateFlow<AiSubtitleUiState> = _aiUi
    /** 只识别不翻译 开关(开始识别时传给任务) */
    private val _aiSkipTranslation = MutableStateFlow(false)
    val aiSkipTranslation: StateFlow<Boolean> = _aiSkipTranslation
    /**
     * Ranking pair returned by the cloud subtitle fetch and passed into every UI rebuild; it stays
     * null until fetchCloudSubtitle finishes.
     */
    private var cloudRanks: Pair<Int, Int>? = null
    /**
     * Progress value at the last AI-driven subtitle reload. -1 means no reload has happened in the
     * current recognition run, which forces the first busy update to reload.
     */
    private var lastAiReloadProgress = -1

    /** 当前视频标题;无则空串。 */
    val currentTitle: String get() = video?.title ?: ""
    /** 当前视频地址(videoSrc 为空时取 filePath);无则空串。 */
    val currentUrl: String get() = video?.videoSrc?.ifBlank { video?.filePath } ?: ""

    init {
        // 观察视频记录,首次拿到时开始播放
        viewModelScope.launch {
            // Later emissions are ignored once video is set. From then on persistProgress keeps
            // the in-memory copy current itself, so changes made to the record elsewhere are not
            // picked up here.
            repository.observeById(videoId).collect { v ->
                if (v != null && video == null) {
                    video = v
                    _isIptv.value = v.category == "IPTV"
                    // started guards against a second start and also tells flushProgress that
                    // playback really began.
                    if (!started) {
                        started = true
                        refreshAiUi()
                        startPlayback(v)
                        // The cloud fetch runs in its own coroutine, so it does not hold up
                        // collection of further record emissions.
                        launch { fetchCloudSubtitle(v) }
                    }
                }
            }
        }

        // 每 3 秒节流落盘进度(仅 positionUs > 0 时写)
        state
            .sample(3_000)
            .onEach { s ->
                if (s.positionUs > 0) {
                    // sample passes on at most one state per 3000 ms, so a long session produces a
                    // bounded number of database writes.
                    persistProgress(s.positionUs)
                }
            }
            .launchIn(viewModelScope)

        // 投屏期间本地一旦开始播放就暂停,避免两端同时播放
        state
            .onEach { s -> if (_dlnaCasting.value && s.isPlaying) engine.pause() }
            .launchIn(viewModelScope)

        // 字幕样式偏好同步到 UI 与引擎
        viewModelScope.launch {
            // Each emitted style goes to whichever engine is current at that moment; after an
            // engine switch, applyPlayOptions re-applies the held style.
            prefs.captionStyle.collect { style ->
                _captionStyle.value = style
                engine.setSubtitleStyle(style)
            }
        }

        // 播放选项偏好同步
        viewModelScope.launch { prefs.screenMirror.collect { _screenMirror.value = it } }
        viewModelScope.launch { prefs.listenVideo.collect { _listenVideo.value = it } }
        viewModelScope.launch { prefs.avoidNotch.collect { _avoidNotch.value = it } }
        viewModelScope.launch { prefs.superResolution.collect { _superResolution.value = it } }
        // Both aspect collectors call applyAspect, so the engine receives the ratio and the custom
        // percentage together whichever of the two changes.
        viewModelScope.launch { prefs.aspectRatio.collect { _aspectRatio.value = it; applyAspect() } }
        viewModelScope.launch { prefs.scaleCustomPct.collect { _scaleCustomPct.value = it; applyAspect() } }
        // AI 字幕任务状态变化:刷新 UI,并按进度重载正在生成的字幕轨
        viewModelScope.launch {
            // Every task-state emission rebuilds the AI panel state and may trigger a throttled
            // reload of the subtitle being generated.
            aiManager.state.collect {
                refreshAiUi()
                maybeReloadAiWatermark()
            }
        }
    }

    private var started = false
    /**
     * Set as soon as a subtitle is picked, whether by the user or by restoreTrackMemory through
     * selectSubtitle; once true, a remembered choice that arrives late no longer overrides it.
     */
    private var userTouchedSubtitle = false
    private var userTouchedAudio = false
    /**
     * In-memory copy of the video row. Each persistProgress write replaces it, so later copies
     * build on the latest progress and duration.
     */
    private var video: VideoEntity? = null

    /** 解析播放地址/请求头与起播位置后交引擎播放 */
    private suspend fun startPlayback(v: VideoEntity) {
        // An empty videoSrc falls back to filePath; with both blank there is nothing to play, and
        // the method returns before touching the engine.
        val rawSrc = v.videoSrc.ifBlank { v.filePath }
        if (rawSrc.isBlank()) return
        // 按来源把原始地址解析成可播放 URL
        val playUrl = sourceManager.resolveStreamUrl(v.sourceId, rawSrc)
        // 该 URL 对应来源的播放请求头
        val playHeaders = sourceManager.resolvePlayHeaders(playUrl)
        val startUs = resolveStartPositionUs(v)

        // startUs comes from resolveStartPositionUs and is 0 for IPTV or nearly finished videos;
        // it and the final flag go straight into Playable.
        val playable = Playable(playUrl, v.title ?: "", playHeaders, startUs, true)
        // 该视频仍由 DLNA 设备接管时:显示投屏状态,本地加载后立即暂停
        if (dlnaCastService.connectedVideoSrc == v.videoSrc) {
            // If the remembered DLNA device is gone, the casting flags stay unset, but the local
            // player is still paused right after play.
            val dlna = dlnaCastService.connectedDevice
            if (dlna != null) {
                _dlnaCasting.value = true
                _dlnaDeviceName.value = dlna.friendlyName
            }
            engine.play(playable)
            engine.pause() // 立刻让位给远端;用户可在控制栏 resume
        } else {
            engine.play(playable)
        }
        // 恢复该片上次选的字幕/音轨
        restoreTrackMemory()
        // Track memory and options are applied after play because play replaces the previous
        // file's tracks; the restore waits asynchronously for the new tracks.
        applyPlayOptions()
    }

    /** 显示比例与自定义缩放交当前引擎(Media3 为空操作,由播放页按 ScaleRect 摆放画面) */
    private fun applyAspect() = engine.setAspect(_aspectRatio.value, _scaleCustomPct.value.toFloat())

    /** 起播/切引擎后把字幕样式与显示比例推给(新)引擎 */
    private fun applyPlayOptions() {
        // Called after both the initial play and every switchEngine replay, so a newly selected
        // engine also gets the held style and aspect.
        engine.setSubtitleStyle(_captionStyle.value)
        applyAspect()
    }

    /**
     * 解析起播位置(微秒):取共享进度行(无则用自身),做 ms/s 归一化;
     * 已看 ≥90% 视为看完从头播。
     */
    private suspend fun resolveStartPositionUs(v: VideoEntity): Long {
        // 直播 IPTV 不续播
        if (v.category == "IPTV") return 0L
        // A shared progress row for the same videoSrc or doubanId takes precedence; when the
        // repository returns none, this video's own progress and duration are used.
        val shared = repository.getSharedProgressRow(v.videoSrc, v.doubanId) ?: v
        var p = shared.progress
        // The shared row's duration is preferred, falling back to this video's. With both at 0,
        // neither the divide-by-1000 correction nor the 90% rule applies.
        val dur = if (shared.duration > 0) shared.duration else v.duration
        // 进度远超时长时按毫秒误存处理,缩回秒
        if (dur > 0 && p > dur * 2) p /= 1000
        // 看完 ≥90% → 从头播
        if (dur > 0 && p >= dur * 9 / 10) return 0L
        // persistProgress stores milliseconds, so the result is scaled by 1000 into microseconds.
        // Example: with duration 1_000_000, a progress of 5_000_000 is more than twice the
        // duration and becomes 5_000, which is below 900_000, giving 5_000_000 µs. A progress of
        // 950_000 instead reaches 90% and restarts at 0.
        return (p.coerceAtLeast(0L)) * 1_000L
    }

    fun togglePlayPause() {
        // Reads the live isPlaying flag from the engine rather than the followed state flow, so
        // the toggle acts on the newest value.
        if (engine.state.value.isPlaying) engine.pause() else engine.resume()
    }

    /**
     * Positions are microseconds throughout, matching PlayerState.positionUs.
     */
    fun seekTo(positionUs: Long) = engine.seekTo(positionUs)

    fun setSpeed(speed: Float) = engine.setSpeed(speed)

    fun setVolume(volume: Float) = engine.setVolume(volume)

    fun stopPlayback() = engine.stop()

    // 离开播放页(路由出栈,ViewModel 清理):先落盘进度再停播;轨道详情盖住播放页时视频仍在
    override fun onCleared() = ViewModelDisposable(this).dispose()

    // ---- 字幕/音轨选轨,按片记住选择 ----
    fun selectSubtitle(index: Int?) {
        // The flag is set first so that a pending restoreTrackMemory coroutine will not override
        // this choice.
        userTouchedSubtitle = true
        engine.selectSubtitleTrack(index)
        _selectedSubtitleIndex.value = index
        _selectedAiTrack.value = null // 选了别的,AI 字幕不再是当前轨
        video?.let { v ->
            val idx = index ?: -1
            // Only a real index is remembered. Turning subtitles off with null leaves the stored
            // choice intact, so the next visit restores the previous track.
            if (idx >= 0) viewModelScope.launch { prefs.saveLastSubtitleTrack(trackMemoryKey(v), idx) }
        }
    }

    fun selectAudio(index: Int?) {
        userTouchedAudio = true
        engine.selectAudioTrack(index)
        _selectedAudioIndex.value = index
        video?.let { v ->
            val idx = index ?: -1
            if (idx >= 0) viewModelScope.launch { prefs.saveLastAudioTrack(trackMemoryKey(v), idx) }
        }
    }

    /** 记忆 key:emby: 开头的 doubanId 原样用;否则非空 doubanId 加 imdb: 前缀;再否则 src:<videoSrc>。 */
    private fun trackMemoryKey(v: VideoEntity): String = when {
        // Example: doubanId emby:42 is kept as is, 1234 becomes imdb:1234, and a blank one gives
        // src: followed by the video source.
        v.doubanId.startsWith("emby:") -> v.doubanId
        v.doubanId.isNotBlank() -> "imdb:${v.doubanId}"
        else -> "src:${v.videoSrc}"
    }

    /**
     * 起播后等轨道上报,再恢复上次记住的字幕/音轨;用户已手动选过则不覆盖。
     */
    private fun restoreTrackMemory() {
        val v = video ?: return
        // Live channels are excluded from track memory, just as they are from resume position.
        if (v.category == "IPTV") return
        val key = trackMemoryKey(v).ifEmpty { return }

        // restoreTrackMemory is called right after engine.play, which drops the previous file's
        // tracks, so these coroutines wait for this file's tracks.
        viewModelScope.launch {
            // The first wait, at most 2 s, lets the new media report a duration before the track
            // lists are checked; a timeout simply continues.
            withTimeoutOrNull(2_000) { engine.state.first { it.durationUs > 0 } }
            // Waits up to 10 s for a non-empty track list, then falls back to whatever list is
            // present; if it is still empty, the restore is dropped. The remembered index is
            // applied only if it fits the list, so index 3 is ignored when only 2 tracks exist.
            val subs = withTimeoutOrNull(10_000) { engine.subtitleTracks.first { it.isNotEmpty() } }
                ?: engine.subtitleTracks.value.takeIf { it.isNotEmpty() }
                ?: return@launch
            val idx = prefs.getLastSubtitleTrack(key)
            if (!userTouchedSubtitle && idx >= 0 && idx < subs.size) selectSubtitle(idx)
        }
        // Audio is restored in an independent coroutine, so a file without subtitle tracks does
        // not delay or block the audio restore.
        viewModelScope.launch {
            withTimeoutOrNull(2_000) { engine.state.first { it.durationUs > 0 } }
            val audios = withTimeoutOrNull(10_000) { engine.audioTracks.first { it.isNotEmpty() } }
                ?: engine.audioTracks.value.takeIf { it.isNotEmpty() } ?: return@launch
            val idx = prefs.getLastAudioTrack(key)
            if (!userTouchedAudio && idx >= 0 && idx < audios.size) selectAudio(idx)
        }
    }

    /** 字幕样式改动:更新 UI 状态,持久化颜色/字号/位置/偏移后推给引擎 */
    fun updateCaptionStyle(mutate: (CaptionStyle) -> CaptionStyle) {
        // The UI flow is updated synchronously. The four preference writes run in sequence, and
        // the engine receives the new style only after all of them complete.
        val next = mutate(_captionStyle.value)
        _captionStyle.value = next
        viewModelScope.launch {
            prefs.setCaptionColor(next.color)
            prefs.setCaptionSize(next.size)
            prefs.setCaptionPosition(next.position)
            prefs.setCaptionOffset(next.offsetMs)
            engine.setSubtitleStyle(next)
        }
    }

    /** 镜像投放开关(持久化) */
    fun setScreenMirror(v: Boolean) {
        // Each option setter updates its flow immediately and persists in the background; when the
        // preference flow emits, the collector in init writes the stored value back into the same
        // flow.
        _screenMirror.value = v
        viewModelScope.launch { prefs.setScreenMirror(v) }
    }

    /** 听视频开关(持久化) */
    fun setListenVideo(v: Boolean) {
        _listenVideo.value = v
        viewModelScope.launch { prefs.setListenVideo(v) }
    }

    /** 避开凹口开关(持久化) */
    fun setAvoidNotch(v: Boolean) {
        _avoidNotch.value = v
        viewModelScope.launch { prefs.setAvoidNotch(v) }
    }

    /** 超分开关(持久化) */
    fun setSuperResolution(v: Boolean) {
        _superResolution.value = v
        viewModelScope.launch { prefs.setSuperResolution(v) }
    }

    /** 显示比例(持久化) */
    fun setAspectRatio(v: String) {
        // Applied to the engine immediately rather than waiting for the preference round-trip.
        _aspectRatio.value = v
        applyAspect()
        viewModelScope.launch { prefs.setAspectRatio(v) }
    }

    /** 自定义比例缩放百分比,限制在 10~400,并切到「自定义比例」 */
    fun setScaleCustom(pct: Int) {
        // Example: 500 is stored as 400 and 5 as 10. Both the percentage and the custom-ratio
        // label are persisted, so the init collectors restore the same view.
        val p = pct.coerceIn(10, 400)
        _scaleCustomPct.value = p
        _aspectRatio.value = "自定义比例"
        applyAspect()
        viewModelScope.launch {
            prefs.setScaleCustomPct(p)
            prefs.setAspectRatio("自定义比例")
        }
    }

    /** 导入外部字幕 —— 记住 uri 供同步,再交引擎加载 */
    fun importExternalSubtitle(uri: Uri) {
        // Only the URI is kept. syncCurrentSubtitle re-reads it later, so its content must stay
        // readable through the content resolver.
        lastExternalSubtitleUri = uri
        engine.importExternalSubtitle(uri)
    }

    /**
     * 同步当前字幕 —— 把最近导入的字幕解析为 cue,取播放源音轨,走归一化包络互相关
     * (EnvelopeAligner)估计固定偏移,平移 cue → 写缓存 srt 重载。
     * 失败给可读原因;相关性<0.08 不应用;|offset|<80ms 视为已同步不改。
     */
    fun syncCurrentSubtitle() {
        val uri = lastExternalSubtitleUri
        if (uri == null) {
            toast(I18n.t("请先导入外部字幕"))
            return
        }
        // A second tap while a sync is running is ignored. The flag is cleared only after the IO
        // work returns, and runSubtitleSync catches its own exceptions, so failures also reset it.
        if (_subtitleSyncing.value) return
        _subtitleSyncing.value = true
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) { runSubtitleSync(uri) }
            _subtitleSyncing.value = false
            toast(msg)
        }
    }

    /** 执行一次字幕同步,返回给用户的提示文案 */
    private suspend fun runSubtitleSync(subUri: Uri): String {
        val ctx = getApplication<Application>()
        try {
            // openInputStream can return null, which gives the read-failure message.
            val srtText = ctx.contentResolver.openInputStream(subUri)
                ?.bufferedReader()?.use { it.readText() }
                ?: return I18n.t("字幕文件读取失败")
            val cues = SrtCues.parse(srtText)
            if (cues.isEmpty()) return I18n.t("未解析到字幕行")
            val url = currentUrl
            if (url.isBlank()) return I18n.t("无法获取视频地址")
            // 每条 cue 起止两点作采样点
            val pts = LongArray(cues.size * 2) { i ->
                val c = cues[i / 2]
                (if (i % 2 == 0) c.startMs else c.endMs).coerceAtLeast(0L)
            }
            // The sample points built above interleave each cue's start and end. Cues 1000–2000
            // and 3000–4500 give 1000, 2000, 3000, 4500, and any negative time is clamped to 0.
            // The result carries ok, an error code, a correlation and an offset in milliseconds.
            val res = EnvelopeAligner.align(ctx, url, pts, 10000, 300000)
            if (!res.ok) {
                return I18n.t(ENVELOPE_ERRORS[res.error] ?: "音频分析失败")
            }
            // Both thresholds use absolute values: a correlation of 0.05 or -0.05 is rejected, and
            // an offset of -79 ms counts as already in sync.
            if (kotlin.math.abs(res.correlation) < 0.08) {
                return I18n.t("音频与字幕相关性不足，未校正")
            }
            val offset = res.offsetMs
            if (kotlin.math.abs(offset) < 80) {
                return I18n.t("字幕已同步，无需校正")
            }
            // 平移 cue → 写缓存 srt → 交引擎重载
            val shifted = SrtCues.shift(cues, offset)
            val corrected = SrtCues.serialize(shifted)
            // Each run writes a new timestamped file in the cache directory.
            // lastExternalSubtitleUri is not changed to it, so a later sync re-reads the
            // originally imported cues and shifts from there.
            val out = File(ctx.cacheDir, "subsync_${System.currentTimeMillis()}.srt")
            out.writeText(corrected, Charsets.UTF_8)
            engine.importExternalSubtitle(Uri.fromFile(out))
            // A positive offset gets an explicit plus sign, and a negative one keeps its own
            // minus, giving for example +250ms or -120ms.
            return I18n.t("字幕已校正") + " ${if (offset > 0) "+" else ""}${offset}ms"
        } catch (e: Exception) {
            // Any exception from reading, parsing, analysis or writing the file becomes one
            // generic message instead of propagating.
            return I18n.t("同步过程异常")
        }
    }

    private fun toast(msg: String) { _toast.value = msg }
    fun consumeToast() { _toast.value = "" }

    // ---- AI 字幕 ----

    fun setAiSkipTranslation(v: Boolean) {
        _aiSkipTranslation.value = v
        // The skip-translation flag is part of the built UI state, so the panel is rebuilt
        // immediately.
        refreshAiUi()
    }

    private fun refreshAiUi() {
        // Rebuilt from scratch from the task manager, cache, current video, selected AI track,
        // skip flag and cloud ranks; callers must call this after changing any of them.
        _aiUi.value = AiSubtitleUi.buildUi(
            aiManager, aiCache, video,
            _selectedAiTrack.value, _aiSkipTranslation.value,
            cloudRanks,
        )
    }

    /** 向云端取更好的字幕:记录排名,已应用且正选中 AI 字幕时重载字幕轨 */
    private suspend fun fetchCloudSubtitle(v: VideoEntity) {
        // The ranks are stored before the UI rebuild so the rebuild sees them. A reload happens
        // only when the result was applied while an AI track is selected.
        val r = cloud.fetchBetterFor(v)
        cloudRanks = r.cloudRanks
        if (r.applied && _selectedAiTrack.value != null) engine.reloadSubtitleTrack()
        refreshAiUi()
        r.toast?.let(::toast)
    }

    /** 识别/翻译中且当前选中同片 AI 字幕时,进度每跨 5% 重载字幕轨;完成时再重载一次。 */
    private fun maybeReloadAiWatermark() {
        val v = video ?: return
        val st = aiManager.state.value
        val busy = st.stage == Stage.RECOGNIZING || st.stage == Stage.TRANSLATING
        // The task manager comes from the app-wide container, so comparing contentKey keeps a task
        // for another video from triggering reloads here.
        val sameItem = st.contentKey == AiSubtitleUi.contentKeyOf(v)
        if (busy && sameItem && _selectedAiTrack.value != null) {
            // Throttle example: progress 0 reloads and records 0, 3 is skipped, 5 reloads and
            // records 5, 9 is skipped, and 10 reloads.
            if (lastAiReloadProgress < 0 || st.progress - lastAiReloadProgress >= 5) {
                lastAiReloadProgress = st.progress; engine.reloadSubtitleTrack()
            }
        } else if (st.stage == Stage.DONE && sameItem && _selectedAiTrack.value != null &&
            lastAiReloadProgress >= 0
        ) {
            // A final reload on DONE happens only if at least one reload happened during this run;
            // resetting to -1 stops a repeated DONE emission from reloading again.
            lastAiReloadProgress = -1; engine.reloadSubtitleTrack()
        } else if (!busy) lastAiReloadProgress = -1
    }

    /** 播放页「开始识别」 */
    fun startAiSubtitle() {
        val v = video ?: return
        if (v.category == "IPTV") {
            toast(I18n.t("直播源不支持生成字幕")); return
        }
        val rawSrc = v.videoSrc.ifBlank { v.filePath }
        if (rawSrc.isBlank()) {
            toast(I18n.t("无法识别影片内容")); return
        }
        viewModelScope.launch {
            val playUrl = sourceManager.resolveStreamUrl(v.sourceId, rawSrc, true)
            if (playUrl.isBlank()) { toast(I18n.t("无法识别影片内容")); return@launch }
            val headers = sourceManager.resolvePlayHeaders(playUrl)
            // Recognition tier and GPU flags are read once, when the task starts; later changes
            // apply only to the next task.
            val tier = prefs.aiAsrTier.first()
            val gpu = prefs.aiAsrGpuAccelerated.first()
            val mtGpu = prefs.aiMtGpuAccelerated.first()
            // The audio index the engine reports is passed into the request. Duration is divided
            // by 1000.0, and an unknown duration of 0 becomes 0.0.
            val selAudio = engine.state.value.selectedAudioIndex
            val req = AiSubtitleTaskManager.StartRequest(
                AiSubtitleUi.contentKeyOf(v),
                v.title ?: "",
                playUrl, headers, selAudio,
                _aiSkipTranslation.value, tier, gpu, mtGpu,
                if (v.duration > 0) v.duration / 1000.0 else 0.0,
                v.tmdbId, v.doubanId, v.year,
            )
            // STARTED also starts AiSubtitleService with the application context; the other two
            // statuses only show a message.
            when (aiManager.start(req)) {
                AiSubtitleTaskManager.StartStatus.STARTED ->
                    AiSubtitleService.start(getApplication<Application>())
                AiSubtitleTaskManager.StartStatus.ALREADY_RUNNING ->
                    toast(I18n.t("已有任务进行中"))
                AiSubtitleTaskManager.StartStatus.INVALID_KEY ->
                    toast(I18n.t("无法识别影片内容"))
            }
        }
    }

    /** 再次识别：清旧缓存 → 重新生成 */
    fun regenerateAiSubtitle() {
        val v = video ?: return
        val key = AiSubtitleUi.contentKeyOf(v)
        if (key.isBlank()) return
        val st = aiManager.state.value
        // Only the four active stages for this same content block a restart. A task in any other
        // stage, or one for another video, does not prevent the cache from being cleared.
        if (st.contentKey == key && st.stage in setOf(
                Stage.DOWNLOADING_MODEL, Stage.EXTRACTING,
                Stage.RECOGNIZING, Stage.TRANSLATING,
            )
        ) { toast(I18n.t("已有任务进行中")); return }
        // startAiSubtitle can still refuse afterwards, for example for an IPTV source or when
        // another video's task is running, in which case the old entry is gone and no new one is
        // started.
        aiCache.deleteEntry(key)
        _selectedAiTrack.value = null
        refreshAiUi() // 立刻收起选中状态,清旧立刻可见
        startAiSubtitle()
    }

    fun cancelAiSubtitle() = aiManager.cancel()
    fun pauseAiSubtitle() = aiManager.pause()

    /** 选择一条 AI 字幕 → 交引擎作为外部字幕导入 */
    fun selectAiSubtitle(track: AiSubtitleTrack) {
        // The absolute path is what marks the AI track as selected; it also becomes the sync
        // target, so syncCurrentSubtitle can shift AI output as well.
        _selectedAiTrack.value = track.file.absolutePath
        val u = Uri.fromFile(track.file)
        lastExternalSubtitleUri = u // 供「同步当前字幕」平移
        engine.importExternalSubtitle(u)
        refreshAiUi()
    }

    // ---- DLNA 投屏 ----

    fun openDlnaCast() {
        _dlnaOpen.value = true
        _dlnaError.value = null
        scanDlnaDevices()
    }

    fun dismissDlnaCast() {
        _dlnaOpen.value = false
        // Closing clears only the pending-device marker; an active cast and the device list
        // remain.
        _dlnaCastingTo.value = null
    }

    fun setDlnaManualIp(ip: String) { _dlnaManualIp.value = ip }

    /** 自动扫描设备 —— 5 秒超时 */
    fun scanDlnaDevices() {
        // A scan that is already running is not restarted. The list is emptied first and then
        // replaced with whatever discoverDevices returns within 5000 ms.
        if (_dlnaScanning.value) return
        _dlnaScanning.value = true
        _dlnaDevices.value = emptyList()
        _dlnaError.value = null
        viewModelScope.launch {
            val devices = dlnaCastService.discoverDevices(5000)
            _dlnaDevices.value = devices
            _dlnaScanning.value = false
        }
    }

    /** 手动输入 IP 扫描 —— 尝试连接该设备 */
    fun scanDlnaByIp() {
        val ip = _dlnaManualIp.value.trim()
        if (ip.isEmpty() || ip.length < 7) {
            _dlnaError.value = I18n.t("请输入有效的 IP 地址"); return
        }
        _dlnaManualScanning.value = true
        _dlnaError.value = null
        viewModelScope.launch {
            try {
                val device = dlnaCastService.discoverByIp(ip)
                if (device != null) {
                    // 加入到设备列表(按 IP 去重)
                    val existing = _dlnaDevices.value
                    // Deduplicating by IP keeps a repeated manual lookup from adding the same
                    // device twice. The input is cleared only on success, so a failed address
                    // stays editable.
                    if (existing.none { it.ip == device.ip }) {
                        _dlnaDevices.value = existing + device
                    }
                    _dlnaManualIp.value = ""
                } else {
                    _dlnaError.value = "${I18n.t("无法连接")} $ip，${I18n.t("请检查 IP 和端口")}"
                }
            } catch (e: Exception) {
                _dlnaError.value = "${I18n.t("连接")} $ip ${I18n.t("失败")}"
            }
            // Reached after success, a null result and a caught exception alike, so the flag
            // resets on all three outcomes.
            _dlnaManualScanning.value = false
        }
    }

    /** 投屏到指定设备,从当前位置开始 */
    fun castToDevice(device: DlnaDevice) {
        _dlnaError.value = null
        // currentUrl is the raw videoSrc or filePath, not the play URL resolved by SourceManager
        // that the local engine uses.
        val url = currentUrl.ifBlank {
            _dlnaError.value = "videoSrc ${I18n.t("为空，请先播放一个视频")}"; return
        }
        _dlnaCastingTo.value = device.friendlyName
        // Integer division truncates to whole seconds, so 90_500_000 µs casts from 90 s.
        val posSeconds = (engine.state.value.positionUs / 1_000_000)
        viewModelScope.launch {
            val ok = dlnaCastService.castToDevice(device, url, currentTitle, posSeconds)
            if (ok) {
                _dlnaCasting.value = true
                _dlnaDeviceName.value = device.friendlyName
                // Local playback is paused only after the device accepts the cast; from then on,
                // the state collector in init keeps it paused while _dlnaCasting is true.
                engine.pause() // 暂停本机播放,内容改投电视
                _dlnaOpen.value = false
                _dlnaCastingTo.value = null
            } else {
                _dlnaError.value = I18n.t("投屏失败，请检查 DLNA 设备")
                _dlnaCastingTo.value = null
            }
        }
    }

    /** 停止 DLNA 投屏,切回本地播放 */
    fun stopDlnaCasting() {
        // With no connected device, the flags are just cleared and local playback is not resumed.
        val device = dlnaCastService.connectedDevice ?: run {
            _dlnaCasting.value = false
            _dlnaDeviceName.value = ""
            return
        }
        viewModelScope.launch {
            val pos = dlnaCastService.stopCasting(device)
            _dlnaCasting.value = false
            _dlnaDeviceName.value = ""
            // 接回投屏结束时的位置(秒),继续本地播放
            if (pos.position > 0) engine.seekTo(pos.position * 1_000_000)
            engine.resume()
        }
    }

    /** 切换设备 —— 打开同一控制面板 */
    fun openDlnaSwitch() {
        // Does the same as openDlnaCast: it opens the panel, clears the error and rescans.
        _dlnaOpen.value = true
        _dlnaError.value = null
        scanDlnaDevices()
    }

    /** 切引擎后复位失效的轨索引与 AI 字幕选择(各引擎轨道模型不同)。 */
    private fun resetTrackSelections() {
        // Only the flows are cleared. No select call goes to the new engine, and
        // restoreTrackMemory is not run again after a switch.
        _selectedSubtitleIndex.value = null
        _selectedAudioIndex.value = null
        _selectedAiTrack.value = null
        lastAiReloadProgress = -1
        refreshAiUi()
    }

    /**
     * 切引擎 —— 持久化所选引擎,复位轨道选择;有当前视频时用新引擎从原位置重开,
     * 原先暂停则保持暂停。
     */
    fun switchEngine(name: String) {
        if (name == engineName.value) return
        // The paused state and position are read from the old engine before switchTo, because
        // afterwards engine returns the new instance.
        val wasPaused = !engine.state.value.isPlaying
        val pos = engine.state.value.positionUs
        // _engine is updated right after switchTo so the followed state and track flows move to
        // the new engine; the engine name is persisted asynchronously.
        playerController.switchTo(name); _engine.value = engine; _engineName.value = name
        viewModelScope.launch { prefs.setPlayerEngine(name) }
        resetTrackSelections()
        // Without a loaded video, only the engine changes and nothing is played.
        val v = video ?: return
        viewModelScope.launch {
            val rawSrc = v.videoSrc.ifBlank { v.filePath }
            if (rawSrc.isBlank()) return@launch
            val playUrl = sourceManager.resolveStreamUrl(v.sourceId, rawSrc)
            val playHeaders = sourceManager.resolvePlayHeaders(playUrl)
            // Restarts at the old position in microseconds, skipping the resume rules of
            // resolveStartPositionUs; the stream URL and headers are resolved again.
            engine.play(Playable(playUrl, v.title ?: "", playHeaders, pos, true))
            applyPlayOptions()
            // A session that was paused before the switch is paused again right after play.
            if (wasPaused) engine.pause()
        }
    }

    /** 当前是否 Media3 引擎 */
    val isMedia3: Boolean get() = engine is Media3PlayerEngine

    /** 立即落盘当前进度(已开始播放且位置 > 0 时)。 */
    fun flushProgress() {
        if (!started) return // 没真正开始播不写(避免写入 progress=0)
        val us = engine.state.value.positionUs
        if (us <= 0) return
        // 用 appScope 而非 viewModelScope:ViewModel 清理时 viewModelScope 会被取消,写库可能被打断
        container.appScope.launch { persistProgress(us) }
    }

    private suspend fun persistProgress(positionUs: Long) {
        val current = video ?: return
        // IPTV 直播流不写进度
        if (current.category == "IPTV") return
        // Positions are stored in milliseconds, so 12_345_678 µs becomes 12_345 ms; anything under
        // 1 ms is skipped.
        val posMs = positionUs / 1000
        if (posMs <= 0) return
        val nowMs = System.currentTimeMillis()
        val engineName = engine.state.value.engine
        val durationUs = engine.state.value.durationUs
        // An unknown engine duration keeps the stored duration instead of overwriting it with 0.
        val newDurationMs = if (durationUs > 0) durationUs / 1000 else current.duration

        val updated = current.copy(
            progress = posMs,
            duration = newDurationMs,
            playerEngine = engineName,
            lastWatchedAt = nowMs,
        )
        video = updated
        // The row is upserted first. The two updates then copy the same progress and timestamp to
        // other rows that share the doubanId or the videoSrc.
        repository.upsert(updated)
        // 同 doubanId 的其它行同步同一进度
        if (updated.doubanId.isNotBlank()) {
            repository.updateProgressByDoubanId(updated.doubanId, posMs, nowMs)
        }
        // 同 videoSrc 的其它行同步同一进度
        updated.videoSrc.takeIf { it.isNotBlank() }?.let {
            repository.updateProgressBySrc(it, posMs, nowMs)
        }
    }

    /**
     * 本地(已下载)文件绝对路径;无则返回 null。
     * 优先取该视频已完成的下载任务文件,回退到 videoSrc/filePath 指向的本地文件。
     */
    fun downloadedFile(): String? {
        // A completed download task for this videoId wins only if its file exists as a regular
        // file; otherwise the code falls through to the record's own path.
        downloadManager.tasks.value
            .firstOrNull { it.videoId == videoId && it.state == DownloadState.COMPLETED }
            ?.let { t ->
                File(t.targetFile).takeIf { it.exists() && it.isFile }
                    ?.let { return it.absolutePath }
            }
        // videoSrc is preferred and a blank one falls back to filePath; with no video loaded, the
        // result is null.
        val src = video?.videoSrc?.ifBlank { null } ?: video?.filePath ?: return null
        val path = if (src.startsWith("file://")) src.removePrefix("file://") else src
        if (!(path.startsWith("/") || path.startsWith("content://"))) return null
        val f = File(path)
        return if (f.exists() && f.isFile) f.absolutePath else null
    }

    /**
     * Supplies the video id, which the default AndroidViewModelFactory cannot pass to the
     * constructor.
     */
    class Factory(
        private val app: Application,
        private val videoId: Long,
    ) : ViewModelProvider.AndroidViewModelFactory(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PlayerViewModel(app, videoId) as T
    }
}

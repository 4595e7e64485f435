/*
 * Builds the media library screen state by combining server configs, protocol configs and the
 * local-scan switch into a list of cards, and turns the repository's per-source video counts into
 * a map keyed by sourceId. Card actions hand off to SourceManager and then write a per-source
 * status text into statusMap and a single global status line. A collector started in init watches
 * scanningSourceIds. When a source leaves that set while its status is still the scanning text,
 * the collector replaces that text with the scanned count. Status texts are held in this
 * ViewModel's own state flows, keyed by sourceId.
 */
package com.quatano.android.ui.screens.mediaLib

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.model.isCloudDrive
import com.quatano.android.data.source.SourceManager
import com.quatano.android.server.MediaServerType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * “我的媒体库”页 ViewModel。
 *
 * 数据源的启停 / 测试连接 / 扫描 / 清除结果 / 删除 / 退出登录等操作都在本 VM 完成。
 *
 * 状态：
 *  - [entries]：数据源卡片列表（本地卡片在前）。
 *  - [statusMap]：每个数据源最近一次操作的状态文案，例如"已扫描 42 部"。
 */
class MediaLibViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast expects the Application to be AVPlayerApplication; any other Application subclass
     * makes construction throw ClassCastException.
     */
    private val container = (app as AVPlayerApplication).container

    private val sourceManager = container.sourceManager
    private val repository = container.videoRepository

    // ── 数据源列表（含已停用的数据源）────────────────────────────────

    val entries: StateFlow<List<SourceEntryUi>> = combine(
        sourceManager.serverConfigsFlowAll(),
        sourceManager.protocolConfigsFlowAll(),
        sourceManager.localScanEnabled
    ) { servers, protocols, localScanOn ->
        val out = mutableListOf<SourceEntryUi>()
        // 本地媒体库专属卡片（永远排在第一位，用全局开关）
        out += SourceEntryUi(
            sourceId = SourceManager.SOURCE_LOCAL.id,
            name = "本地",
            type = MediaSourceType.LOCAL,
            summary = "本机媒体库",
            requiresLogin = false,
            enabled = localScanOn,
            isLocal = true
        )
        // Server cards follow the local card, then protocol cards come after them, each group
        // keeping the order its flow emitted.
        servers.mapTo(out) { it.toUi() }
        protocols.mapTo(out) { it.toUi() }
        // The flow starts collecting at once. Until all three upstream flows have emitted,
        // entries.value stays the empty initial list, so isEmpty can briefly be true even though a
        // local card is always added.
        out
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── 每源视频计数（来自视频库）────────────────────────────────────────────

    val counts: StateFlow<Map<String, Int>> = repository.observeSourceCounts()
        .map { rows -> rows.associate { it.sourceId to it.cnt } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ── 状态文案（按 sourceId 缓存最近一次操作结果）────────────────────────

    private val _statusMap = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Read-only view; every write goes through setStatus, so a status persists until the next
     * action for the same sourceId replaces it.
     */
    val statusMap: StateFlow<Map<String, String>> = _statusMap.asStateFlow()

    // ── 正在测试连接的数据源 ──────────────────────────────

    private val _testingIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds the ids with a connection test in flight; test adds the id before launching and
     * removes it after the result is written.
     */
    val testingIds: StateFlow<Set<String>> = _testingIds.asStateFlow()

    // ── 以下为 SourceManager 透传的扫描状态 ──────────────────────────────

    val isScanning: StateFlow<Boolean> = sourceManager.isScanning
    /**
     * Passed through from SourceManager unchanged.
     */
    val scanStatus: StateFlow<String> = sourceManager.scanStatus
    /**
     * Feeds the init collector, which compares successive values of this set to find finished
     * scans.
     */
    val scanningSourceIds: StateFlow<Set<String>> = sourceManager.scanningSourceIds

    // ── 全局状态文案 ────────────────────────────────────────────

    private val _globalStatus = MutableStateFlow("")
    /**
     * Every action overwrites this text, so it shows only the latest action across all sources.
     */
    val globalStatus: StateFlow<String> = _globalStatus.asStateFlow()

    // ── 业务操作 ─────────────────────────────────────────────────────

    init {
        // 扫描结束的数据源：把"扫描中…"状态替换为扫描到的数量
        viewModelScope.launch {
            // Keeps the previous emission so that previous - current gives the sources that just
            // finished, e.g. {a, b} then {b} yields {a}.
            var previous: Set<String> = emptySet()
            scanningSourceIds.collect { current ->
                val finished = previous - current
                for (sid in finished) {
                    // The count replaces the text only if it is still the scanning text. A scan
                    // started through scanAll never sets that text, so no count text is written
                    // for it, and a status written meanwhile by another action is kept.
                    if (_statusMap.value[sid] == SCAN_STATUS_SCANNING) {
                        // Read from the library now: the counts flow may not have seen the scan's
                        // last writes yet. A source with no row shows 0.
                        val cnt = repository.observeSourceCounts().first().firstOrNull { it.sourceId == sid }?.cnt ?: 0
                        val text = "已扫描 $cnt 部"
                        setStatus(sid, text)
                        _globalStatus.value = text
                    }
                }
                // Updated after handling so the next emission is compared against this one.
                previous = current
            }
        }
    }

    /** 列表是否为空（用于外层空占位判断）。 */
    fun isEmpty(): Boolean = entries.value.isEmpty()

    /** 当前是否处于全选状态：列表非空且所有卡片均启用。 */
    fun isAllSelected(): Boolean = entries.value.isNotEmpty() && entries.value.all { it.enabled }

    /**
     * 测试连接：结果写入 statusMap，并同步到全局状态文案。
     * 调用抛出异常或返回失败结果都算连接失败。
     */
    fun test(entry: SourceEntryUi) {
        // Marking the source as testing and setting the status happen synchronously, so the UI
        // sees them before the coroutine runs.
        _testingIds.value = _testingIds.value + entry.sourceId
        setStatus(entry.sourceId, "连接中…")
        viewModelScope.launch {
            // A thrown exception is turned into Result.failure, so both an exception and a failed
            // Result end up as ok = false.
            val ok = runCatching { sourceManager.testConnection(entry.sourceId) }
                .getOrElse { Result.failure(it) }
                .isSuccess
            val status = if (ok) "连接成功" else "连接失败"
            setStatus(entry.sourceId, status)
            _globalStatus.value = "${entry.name}：$status"
            _testingIds.value = _testingIds.value - entry.sourceId
        }
    }

    /** 扫描指定数据源。 */
    fun scan(entry: SourceEntryUi) {
        // Setting the scanning text first is what lets the init collector recognise this source
        // when it leaves scanningSourceIds.
        setStatus(entry.sourceId, SCAN_STATUS_SCANNING)
        _globalStatus.value = "正在扫描 ${entry.name}…"
        sourceManager.scanSource(entry.sourceId)
    }

    /** 切换卡片开关。 */
    fun setEnabled(entry: SourceEntryUi, on: Boolean) {
        sourceManager.setEnabled(entry.sourceId, on)
    }

    /**
     * 全选 / 全部取消：已全选时全部停用，否则全部启用。
     */
    fun toggleAll() {
        // Computed once before the loop so every card gets the same value. For example, with 2 of
        // 3 cards enabled, selectAll is true and all three are enabled, the local card included.
        val selectAll = !isAllSelected()
        entries.value.forEach { sourceManager.setEnabled(it.sourceId, selectAll) }
    }

    /** 全面扫描。 */
    fun scanAll() {
        // No per-source status is set here, so finished sources from a full scan keep whatever
        // status text they already had.
        _globalStatus.value = "正在全面扫描…"
        sourceManager.scanAll()
    }

    /** 清除指定数据源的已扫描结果。 */
    fun clearResults(entry: SourceEntryUi) {
        sourceManager.clearScanResults(entry.sourceId)
        setStatus(entry.sourceId, "已清除扫描结果")
        _globalStatus.value = "已清除 ${entry.name} 的扫描结果"
    }

    /** 删除数据源（系统本地除外）。 */
    fun remove(entry: SourceEntryUi) {
        // The local card cannot be removed; the call returns silently.
        if (entry.isLocal) return
        sourceManager.removeSource(entry.sourceId)
        _globalStatus.value = "已删除 ${entry.name}"
    }

    /** 退出登录（仅对需要登录的数据源生效）。 */
    fun logout(entry: SourceEntryUi) {
        // Sources that need no login are ignored, and their status is left unchanged.
        if (!entry.requiresLogin) return
        sourceManager.logout(entry.sourceId)
        setStatus(entry.sourceId, "已退出登录")
        _globalStatus.value = "已退出 ${entry.name} 的登录"
    }

    /** UI 取用状态文案。 */
    fun statusOf(entry: SourceEntryUi): String = _statusMap.value[entry.sourceId] ?: "已配置"

    /** 是否需要重新登录才能扫描。 */
    fun requiresRelogin(entry: SourceEntryUi): Boolean {
        // True only when the source needs login and SourceManager reports no stored credentials
        // for it.
        return entry.requiresLogin && !sourceManager.hasCredentials(entry.sourceId)
    }

    /** UI 取用卡片视频计数。 */
    fun countOf(entry: SourceEntryUi): Int = counts.value[entry.sourceId] ?: 0

    /**
     * 把"编辑"操作映射到对应的连入目标。
     *
     * - 服务器类（EMBY / JELLYFIN / PLEX / FEINIU / ZSPACE）→ serverType = type。
     * - 协议/网盘类（SMB / WEBDAV / FTP / NFS / 各大网盘 / 天翼等）→ protocolType = type。
     * - 其他类型 → 不可编辑（返回 null）。
     */
    fun editTarget(entry: SourceEntryUi): ConnectTarget? = when (entry.type) {
        // Server types fill serverType and protocol or cloud types fill protocolType; LOCAL and
        // any unlisted type fall through to null, meaning not editable.
        MediaSourceType.EMBY -> ConnectTarget(serverType = MediaServerType.EMBY, editSourceId = entry.sourceId)
        MediaSourceType.JELLYFIN -> ConnectTarget(serverType = MediaServerType.JELLYFIN, editSourceId = entry.sourceId)
        MediaSourceType.PLEX -> ConnectTarget(serverType = MediaServerType.PLEX, editSourceId = entry.sourceId)
        MediaSourceType.FEINIU -> ConnectTarget(serverType = MediaServerType.FEINIU, editSourceId = entry.sourceId)
        MediaSourceType.ZSPACE -> ConnectTarget(serverType = MediaServerType.ZSPACE, editSourceId = entry.sourceId)
        MediaSourceType.SMB, MediaSourceType.WEBDAV, MediaSourceType.FTP, MediaSourceType.NFS,
        MediaSourceType.HUAWEI_DRIVE, MediaSourceType.TIANYI_CLOUD, MediaSourceType.CMCC_CLOUD,
        MediaSourceType.UNICOM_CLOUD, MediaSourceType.PAN123, MediaSourceType.ALIYUN_DRIVE,
        MediaSourceType.BAIDU_NETDISK, MediaSourceType.PAN115, MediaSourceType.GUANGYAPAN ->
            ConnectTarget(protocolType = entry.type, editSourceId = entry.sourceId)
        else -> null
    }

    /**
     * Builds a new map with this key replaced so the StateFlow sees a different value; setting the
     * same text again for the same id is equal and emits nothing.
     */
    private fun setStatus(sourceId: String, status: String) {
        _statusMap.value = _statusMap.value + (sourceId to status)
    }

    // ── 数据模型 ─────────────────────────────────────────────────────

    /** UI 层使用的统一卡片模型。 */
    data class SourceEntryUi(
        val sourceId: String,
        val name: String,
        val type: MediaSourceType,
        val summary: String,
        val requiresLogin: Boolean,
        val enabled: Boolean,
        val isLocal: Boolean = false
    )

    /**
     * Server sources always report requiresLogin = true, and their summary is the base URL.
     */
    private fun ServerSourceConfig.toUi(): SourceEntryUi {
        return SourceEntryUi(
            sourceId = sourceId,
            name = name,
            type = mediaType.toMediaSourceType(),
            summary = baseUrl,
            requiresLogin = true,
            enabled = enabled
        )
    }

    private fun ProtocolSourceConfig.toUi(): SourceEntryUi {
        // Login is required for HUAWEI_DRIVE or any type that isCloudDrive() accepts; other
        // protocols such as SMB need none unless that check says so.
        val needLogin = mediaType == MediaSourceType.HUAWEI_DRIVE ||
            mediaType.isCloudDrive()
        // A root of "movies" becomes "/movies" and is appended to the host; a blank root or "/"
        // adds nothing.
        val rootSeg = rootPath.takeIf { it.isNotBlank() && it != "/" }?.let { "/$it" } ?: ""
        return SourceEntryUi(
            sourceId = sourceId,
            name = name,
            type = mediaType,
            summary = "${displayHost()}$rootSeg",
            requiresLogin = needLogin,
            enabled = enabled
        )
    }

    companion object {
        /**
         * Written by scan and compared by the init collector, so both must use this same constant.
         */
        private const val SCAN_STATUS_SCANNING = "扫描中…"
    }
}

/** MediaServerType → MediaSourceType 的映射（内部）。 */
private fun MediaServerType.toMediaSourceType(): MediaSourceType = when (this) {
    // There is no else branch, so adding a MediaServerType constant makes this when non-exhaustive
    // until it is mapped here.
    MediaServerType.EMBY -> MediaSourceType.EMBY
    MediaServerType.JELLYFIN -> MediaSourceType.JELLYFIN
    MediaServerType.PLEX -> MediaSourceType.PLEX
    MediaServerType.FEINIU -> MediaSourceType.FEINIU
    MediaServerType.ZSPACE -> MediaSourceType.ZSPACE
}

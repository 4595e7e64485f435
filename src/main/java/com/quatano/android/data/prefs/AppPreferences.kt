/*
 * Persists the app's settings in one Preferences DataStore named "settings" and exposes each
 * setting as a Flow plus a suspend setter. UI reads go through Flows mapped from dataStore.data,
 * so each stored change re-emits the derived value, with a fallback default while the key is
 * absent. One-shot reads take firstOrNull of the same stream. Structured values (source lists,
 * favorites, track choices, the ETag cache, host overrides) are stored as JSON strings and parsed
 * on read. Two one-time migrations are guarded by boolean flags, so calls after the first
 * completed run do nothing.
 */
package com.quatano.android.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.preferencesDataStore
import com.quatano.android.data.network.HostOverrides
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * DataStore 包装类，用于持久化应用配置。
 *
 * ## 持久化内容
 *
 *  - 配置项：player_engine, last_source_id, theme_mode, language
 *  - 源列表：emby_sources、protocol_sources、iptv_sources（JSON 数组）
 *  - IPTV ETag 缓存：iptv_etags（JSON 对象 {url: {etag, lastModified}, ...}）
 *  - 字幕、播放、收藏、AI 字幕、账户等设置
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Keeps no state of its own besides the Context. Every instance reads and writes the same
 * process-wide DataStore from the Context.dataStore delegate, so separate instances see each
 * other's writes.
 */
class AppPreferences(private val context: Context) {

    // ── 核心配置存取 ──────────────────────────────────────

    val iptvSources: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_IPTV_SOURCES] ?: "[]"
    }

    // Runs addIptvSourceEdit inside one edit transaction, so reading the current list and writing
    // the new one cannot interleave with another edit.
    suspend fun addIptvSource(m3uUrl: String, channelCount: String = "0") {
        context.dataStore.edit { prefs -> addIptvSourceEdit(prefs, m3uUrl, channelCount) }
    }

    // Uses the same transaction pattern as addIptvSource; the removal rule itself is in
    // deleteIptvSourceEdit.
    suspend fun deleteIptvSource(m3uUrl: String) {
        context.dataStore.edit { prefs -> deleteIptvSourceEdit(prefs, m3uUrl) }
    }

    /** 更新指定源的频道数 */
    suspend fun updateIptvChannelCount(m3uUrl: String, channelCount: String) {
        // The argument order differs from the other helpers: url and count come first and the
        // MutablePreferences comes last.
        context.dataStore.edit { prefs -> updateIptvChannelCountPreferences(m3uUrl, channelCount, prefs) }
    }

    // ── IPTV M3U ETag 缓存 ─────────────────

    /**
     * 获取 URL 对应的缓存 [M3uCacheInfo]（ETag / Last-Modified），缓存不存在或解析失败返回 null。
     */
    suspend fun getM3uCacheInfo(url: String): M3uCacheInfo? {
        // If there is no first emission there is no snapshot to read, so the cache is treated as
        // missing.
        val prefs = context.dataStore.data.firstOrNull() ?: return null
        return runCatching {
            // The whole cache is one JSON object keyed by M3U URL. A corrupt blob makes
            // runCatching yield null instead of throwing.
            val obj = JSONObject(prefs[KEY_IPTV_ETAGS] ?: "{}")
            // Because runCatching is inline, this return leaves getM3uCacheInfo directly, so an
            // unknown URL gives null without building an entry.
            if (!obj.has(url)) return null
            val entry = obj.getJSONObject(url)
            // optString returns an empty string for a missing field, so a partial entry still
            // yields an M3uCacheInfo rather than null.
            M3uCacheInfo(entry.optString("etag"), entry.optString("lastModified"))
        }.getOrNull()
    }

    /**
     * 保存 M3U 缓存（ETag + Last-Modified）。
     */
    suspend fun saveM3uCacheInfo(url: String, info: M3uCacheInfo) {
        // The shared ETag object is read and rewritten inside edit, so concurrent saves for
        // different URLs don't drop each other's entries.
        context.dataStore.edit { prefs ->
            val obj = runCatching { JSONObject(prefs[KEY_IPTV_ETAGS] ?: "{}") }.getOrElse { JSONObject() }
            val entry = JSONObject().apply {
                put("etag", info.etag)
                put("lastModified", info.lastModified)
            }
            // put replaces any earlier entry for the same URL, so each URL has at most one entry.
            obj.put(url, entry)
            prefs[KEY_IPTV_ETAGS] = obj.toString()
        }
    }

    val playerEngine: Flow<String> = PlayerEngineFlow(context.dataStore.data)

    suspend fun setPlayerEngine(engine: String) {
        context.dataStore.edit { it[KEY_PLAYER_ENGINE] = engine }
    }

    // Until setLastSourceId runs, the flow yields an empty string, meaning no source has been
    // chosen.
    val lastSourceId: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_LAST_SOURCE_ID] ?: ""
    }

    suspend fun setLastSourceId(sourceId: String) {
        context.dataStore.edit { it[KEY_LAST_SOURCE_ID] = sourceId }
    }

    // Yields "system" until another mode is stored; language below uses the same default.
    val themeMode: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_THEME_MODE] ?: "system"
    }

    suspend fun setThemeMode(mode: String) {
        context.dataStore.edit { it[KEY_THEME_MODE] = mode }
    }

    val language: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_LANGUAGE] ?: "system"
    }

    suspend fun setLanguage(lang: String) {
        context.dataStore.edit { it[KEY_LANGUAGE] = lang }
    }

    // ── Emby 源 ────────────────────────────────────────────

    val embySources: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_EMBY_SOURCES] ?: "[]"
    }

    // Stores the caller's JSON as given, with no check that it is an array; the flow only
    // substitutes "[]" while the key is absent.
    suspend fun setEmbySources(json: String) {
        context.dataStore.edit { it[KEY_EMBY_SOURCES] = json }
    }

    // ── 协议源 ────────────────────────

    val protocolSources: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_PROTOCOL_SOURCES] ?: "[]"
    }

    suspend fun setProtocolSources(json: String) {
        context.dataStore.edit { it[KEY_PROTOCOL_SOURCES] = json }
    }

    /** 通用 JSON 数组读写（按 key 存取，无记录时返回 "[]"） */
    suspend fun getSourceConfigArray(key: String): String = context.dataStore.data.firstOrNull()?.get(stringKey(key)) ?: "[]"

    // The key is built from the raw name on each call, in this setter and in getSourceConfigArray.
    // A name equal to a companion key, such as "emby_sources", reads and writes the same entry as
    // embySources.
    suspend fun setSourceConfigArray(key: String, json: String) {
        context.dataStore.edit { it[stringKey(key)] = json }
    }

    /** v2 源迁移标志 */
    suspend fun isSourcesV2Migrated(): Boolean = context.dataStore.data.firstOrNull()?.get(KEY_SOURCES_V2_MIGRATED) ?: false

    // Once set, isSourcesV2Migrated returns true on every later read; nothing in this class clears
    // the flag.
    suspend fun markSourcesV2Migrated() {
        context.dataStore.edit { it[KEY_SOURCES_V2_MIGRATED] = true }
    }

    // ── 本地资源扫描开关 ──
    val localScanEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_LOCAL_SCAN_ENABLED] ?: true
    }

    // Scanning defaults to enabled, because the flow yields true while the key is missing.
    suspend fun setLocalScanEnabled(value: Boolean) {
        context.dataStore.edit { it[KEY_LOCAL_SCAN_ENABLED] = value }
    }

    /**
     * 字幕颜色持久化：
     *  - 磁盘格式：**调色板索引 Int**（0=白 1=黑 2=红 3=金 4=青 5=品红 6=绿）。
     *  - 旧数据可能直接存了 ARGB Int，[argbToSubColorIndex] 将其归一到调色板索引。
     *  - 写入统一走 [setCaptionColor]（接受 ARGB Int），内部转 index。
     */
    private val SUB_COLOR_PALETTE = intArrayOf(
        0xFFFFFFFF.toInt(),  // 0 白（默认）
        0xFF000000.toInt(),  // 1 黑
        0xFFFF0000.toInt(),  // 2 红
        0xFFFFD700.toInt(),  // 3 金
        0xFF00FFFF.toInt(),  // 4 青
        0xFFFF69B4.toInt(),  // 5 品红
        0xFF00FF00.toInt(),  // 6 绿
    )

    // Accepts either form found on disk. A value in 0..6 is kept as an index; anything else is
    // searched for among the palette colours. For example, 3 stays 3, and the gold ARGB value is
    // negative as an Int, so it is found at index 3. A colour not in the palette makes
    // indexOfFirst return -1, which coerceAtLeast turns into 0 (white).
    private fun argbToSubColorIndex(argb: Int): Int =
        if (argb in 0..SUB_COLOR_PALETTE.lastIndex) argb
        else SUB_COLOR_PALETTE.indexOfFirst { it == argb }.coerceAtLeast(0)

    // Out-of-range indices fall back to the first palette entry, so idx 9 or -1 returns white.
    internal fun subColorIndexToArgb(idx: Int): Int =
        SUB_COLOR_PALETTE.getOrElse(idx) { SUB_COLOR_PALETTE[0] }

    // 字幕外观：返回调色板 ARGB Int；磁盘存的是 index。
    val captionStyle: Flow<CaptionStyle> = AppPreferencesFlowMap9(context.dataStore.data, this)

    // Only setCaptionColor converts its value. Size, position and offset are stored exactly as
    // passed.
    suspend fun setCaptionColor(color: Int) { context.dataStore.edit { it[KEY_SUB_COLOR] = argbToSubColorIndex(color) } }
    suspend fun setCaptionSize(size: Int) { context.dataStore.edit { it[KEY_SUB_SIZE] = size } }
    suspend fun setCaptionPosition(position: Int) { context.dataStore.edit { it[KEY_SUB_POSITION] = position } }
    suspend fun setCaptionOffset(offsetMs: Int) { context.dataStore.edit { it[KEY_SUB_OFFSET] = offsetMs } }

    /**
     * 视频 key → 上次选择的字幕轨 index；videoKey 为空、无记录或解析失败时返回 -1。
     */
    suspend fun getLastSubtitleTrack(videoKey: String): Int = readTrackMap(KEY_LAST_SUB_TRACK_MAP, videoKey)
    suspend fun saveLastSubtitleTrack(videoKey: String, index: Int) = writeTrackMap(KEY_LAST_SUB_TRACK_MAP, videoKey, index)

    /** 视频 key → 上次选择的音轨 index。同 [getLastSubtitleTrack] 协议。 */
    suspend fun getLastAudioTrack(videoKey: String): Int = readTrackMap(KEY_LAST_AUDIO_TRACK_MAP, videoKey)
    suspend fun saveLastAudioTrack(videoKey: String, index: Int) = writeTrackMap(KEY_LAST_AUDIO_TRACK_MAP, videoKey, index)

    // Both track maps share this reader. Each map is a JSON object from video key to track index.
    private suspend fun readTrackMap(key: Preferences.Key<String>, videoKey: String): Int {
        // An empty key can never match a stored entry, because writeTrackMap refuses to store one.
        if (videoKey.isEmpty()) return -1
        return runCatching {
            val obj = JSONObject(context.dataStore.data.firstOrNull()?.get(key) ?: "{}")
            // optInt returns -1 for an absent key, and runCatching returns -1 for corrupt JSON, so
            // callers see one "no record" value. For example, {"a":2} read with videoKey "b" gives
            // -1.
            obj.optInt(videoKey, -1)
        }.getOrDefault(-1)
    }

    private suspend fun writeTrackMap(key: Preferences.Key<String>, videoKey: String, index: Int) {
        // Empty keys are ignored, which matches readTrackMap returning -1 for them.
        if (videoKey.isEmpty()) return
        context.dataStore.edit { prefs ->
            val obj = runCatching { JSONObject(prefs[key] ?: "{}") }.getOrElse { JSONObject() }
            // Overwrites any previous index for this video, so the map holds one choice per key.
            obj.put(videoKey, index)
            prefs[key] = obj.toString()
        }
    }

    // 镜像屏幕
    val screenMirror: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_SCREEN_MIRROR] ?: false
    }
    suspend fun setScreenMirror(value: Boolean) {
        context.dataStore.edit { it[KEY_SCREEN_MIRROR] = value }
    }

    // 纯听音频
    val listenVideo: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_LISTEN_VIDEO] ?: false
    }
    suspend fun setListenVideo(value: Boolean) {
        context.dataStore.edit { it[KEY_LISTEN_VIDEO] = value }
    }

    // 避开刘海屏
    val avoidNotch: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_AVOID_NOTCH] ?: true
    }
    // Notch avoidance defaults to on; the other display flags here default to off.
    suspend fun setAvoidNotch(value: Boolean) {
        context.dataStore.edit { it[KEY_AVOID_NOTCH] = value }
    }

    // 超分辨率 / 画面优化
    val superResolution: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_SUPER_RESOLUTION] ?: false
    }
    suspend fun setSuperResolution(value: Boolean) {
        context.dataStore.edit { it[KEY_SUPER_RESOLUTION] = value }
    }

    // 画面比例
    val aspectRatio: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_ASPECT_RATIO] ?: "AUTO"
    }
    // Yields "AUTO" until a ratio is stored.
    suspend fun setAspectRatio(value: String) {
        context.dataStore.edit { it[KEY_ASPECT_RATIO] = value }
    }

    // 自定义显示比例（百分比）
    val scaleCustomPct: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[KEY_SCALE_CUSTOM] ?: 100
    }
    // Unlike the other setters, this write goes through setScaleCustomPctEdit; the flow above
    // yields 100 while nothing is stored.
    suspend fun setScaleCustomPct(value: Int) {
        context.dataStore.edit { it.setScaleCustomPctEdit(value) }
    }

    // 待下载任务队列（JSON）
    val pendingDownloads: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_PENDING_DOWNLOADS] ?: "[]"
    }
    suspend fun setPendingDownloads(json: String) {
        context.dataStore.edit { it[KEY_PENDING_DOWNLOADS] = json }
    }

    // 下载目录
    val downloadDir: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_DOWNLOAD_DIR] ?: ""
    }
    // An empty string means no directory has been stored.
    suspend fun setDownloadDir(path: String) {
        context.dataStore.edit { it[KEY_DOWNLOAD_DIR] = path }
    }

    // 收藏（videoSrc Set，以 JSON 数组存储）
    val favoriteKeys: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        readFavoriteSet(prefs[KEY_FAVORITES])
    }

    /** 当前视频是否已收藏（videoSrc 为空时返回 false） */
    suspend fun isFavorite(videoSrc: String): Boolean {
        // Returns false when there is no snapshot. An empty videoSrc is also never found, because
        // readFavoriteSet drops blank entries.
        val prefs = context.dataStore.data.firstOrNull() ?: return false
        // Parses the whole favorites array on every call; there is no in-memory cache.
        return readFavoriteSet(prefs[KEY_FAVORITES]).contains(videoSrc)
    }

    /**
     * 切换收藏状态并返回切换后的新状态（true = 已收藏）。
     * videoSrc 为空白时不修改，直接返回当前状态。
     */
    suspend fun toggleFavorite(videoSrc: String): Boolean {
        // Blank input is never stored. The result is just the current lookup, which is false
        // because blank entries are filtered on read.
        if (videoSrc.isBlank()) return isFavorite(videoSrc)
        // Read, toggle and write happen in one transaction, so quick toggles on different videos
        // are all kept.
        context.dataStore.edit { prefs ->
            val current = readFavoriteSet(prefs[KEY_FAVORITES]).toMutableSet()
            // add returns false when the value was already present, which means it should be
            // removed instead. For example, {"a"} toggled with "a" becomes {} and returns false;
            // toggled again, it becomes {"a"} and returns true.
            if (!current.add(videoSrc)) current.remove(videoSrc)
            prefs[KEY_FAVORITES] = JSONArray(current.toList()).toString()
        }
        // The result comes from a fresh read after the edit, not from the local set.
        return isFavorite(videoSrc)
    }

    /**
     * 一次性迁移：把旧版存储的纯数字 Long ID 收藏转为 videoSrc。
     * 用调用方提供的 `resolve` 回调把 ID 解析为 videoSrc，
     * 并将 KEY_FAVORITES 整体替换为 videoSrc 集合；迁移标志置位后跳过。
     *
     * 解析失败（返回 null 或空白）的历史条目直接丢弃。
     */
    suspend fun migrateFavoritesToSrc(resolve: suspend (Long) -> String?) {
        val prefs = context.dataStore.data.firstOrNull() ?: return
        // Once the flag is set, the method exits here, so resolve runs only until one migration
        // has completed.
        if (prefs[KEY_FAVORITES_SRC_MIGRATED] == true) return
        // With no favorites stored there is nothing to convert. The flag is still set, so later
        // calls exit at the check above.
        val raw = prefs[KEY_FAVORITES] ?: run {
            context.dataStore.edit { it[KEY_FAVORITES_SRC_MIGRATED] = true }
            return
        }
        // Unparseable JSON gives an empty list, so an empty favorites array is written below.
        val legacyIds = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { idx ->
                val v = arr.optLong(idx, -1L)
                // optLong returns -1 for entries that aren't numbers, so only positive numeric IDs
                // reach resolve. For example, [12, "x", 0] keeps only 12.
                if (v > 0L) v else null
            }
        }.getOrElse { emptyList() }

        // resolve is called outside any edit, one ID at a time. IDs it maps to null or blank text
        // are lost, and IDs resolving to the same source collapse into one entry through toSet.
        val srcSet = legacyIds.mapNotNull { id -> resolve(id)?.takeIf { it.isNotBlank() } }.toSet()
        // The new list and the flag are written in one transaction, so the flag is never set
        // without the converted list being stored.
        context.dataStore.edit { p ->
            p[KEY_FAVORITES] = JSONArray(srcSet.toList()).toString()
            p[KEY_FAVORITES_SRC_MIGRATED] = true
        }
    }

    private fun readFavoriteSet(raw: String?): Set<String> {
        // Null, empty or whitespace-only text means no favorites, and no parse is attempted.
        if (raw.isNullOrBlank()) return emptySet()
        // Blank array entries are skipped, duplicates collapse into the Set, and corrupt JSON
        // gives an empty set.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { idx ->
                arr.optString(idx).takeIf { it.isNotBlank() }
            }.toSet()
        }.getOrElse { emptySet() }
    }

    // 快进秒数
    val fastForwardSeconds: Flow<String> = FastForwardSecondsFlow(context.dataStore.data)
    // Stored as text, like the other playback values below; this class doesn't check the format.
    suspend fun setFastForwardSeconds(v: String) {
        context.dataStore.edit { it[KEY_FAST_FORWARD_SECONDS] = v }
    }

    // 字幕大小
    val subtitleSize: Flow<String> = SubtitleSizeFlow(context.dataStore.data)
    suspend fun setSubtitleSize(v: String) {
        context.dataStore.edit { it[KEY_SUBTITLE_SIZE] = v }
    }

    // 字幕位置
    val subtitlePosition: Flow<String> = SubtitlePositionFlow(context.dataStore.data)
    suspend fun setSubtitlePosition(v: String) {
        context.dataStore.edit { it[KEY_SUBTITLE_POSITION] = v }
    }

    // 字幕时间偏移
    val subtitleOffset: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_SUBTITLE_OFFSET] ?: "0"
    }
    // Yields "0" until an offset is stored.
    suspend fun setSubtitleOffset(v: String) {
        context.dataStore.edit { it[KEY_SUBTITLE_OFFSET] = v }
    }

    // ── AI 字幕（本地 ASR 语音识别模型选择） ──────────────
    // ASR 模型档位；旧版持久化的 "asr-base"/"asr-small" 由 migrateAsrTierV2 重置为 "asr-tiny"。
    val aiAsrTier: Flow<String> = context.dataStore.data.map { prefs -> prefs[KEY_AI_ASR_TIER] ?: "asr-tiny" }
    // Stores any tier string; only migrateAsrTierV2 rewrites the two older values.
    suspend fun setAiAsrTier(v: String) {
        context.dataStore.edit { it[KEY_AI_ASR_TIER] = v }
    }

    /**
     * ASR 档位迁移 v2：asr-small / asr-base 归并到 asr-tiny。
     * 检测标志 [KEY_AI_ASR_TIER_V2_MIGRATED]，置位后跳过。
     */
    suspend fun migrateAsrTierV2() {
        // Reads a snapshot first. The check and the edit below are separate steps, not one
        // transaction.
        val prefs = context.dataStore.data.firstOrNull() ?: return
        if (prefs[KEY_AI_ASR_TIER_V2_MIGRATED] == true) return
        val current = prefs[KEY_AI_ASR_TIER]
        // Only "asr-base" and "asr-small" change. Any other stored value is kept as is, and null
        // stays null.
        val target = if (current == "asr-base" || current == "asr-small") "asr-tiny" else current
        context.dataStore.edit { p ->
            if (target != null) p[KEY_AI_ASR_TIER] = target
            p[KEY_AI_ASR_TIER_V2_MIGRATED] = true
        }
    }

    // ── GPU 加速开关（ASR / MT 各自独立） ─────────────────────
    val aiAsrGpuAccelerated: Flow<Boolean> = AppPreferencesMap24(context.dataStore.data)
    // ASR and MT acceleration use separate keys, so toggling one leaves the other unchanged.
    suspend fun setAiAsrGpuAccelerated(v: Boolean) {
        context.dataStore.edit { it[KEY_AI_ASR_GPU_ACCEL] = v }
    }

    val aiMtGpuAccelerated: Flow<Boolean> = AppPreferencesMap25(context.dataStore.data)
    suspend fun setAiMtGpuAccelerated(v: Boolean) {
        context.dataStore.edit { it[KEY_AI_MT_GPU_ACCEL] = v }
    }

    // ── Emby 页标签选择 ────────────────────────────────────
    /** Emby 页选中的源 ID */
    val embyTabSource: Flow<String> = AppPreferencesMap26(context.dataStore.data)
    suspend fun setEmbyTabSource(v: String) {
        context.dataStore.edit { it[KEY_EMBY_TAB_SOURCE] = v }
    }

    /** 指定 type 的标签内源库选择（每个 type 独立持久化） */
    fun embyTabLibrary(type: String): Flow<String> = context.dataStore.data.map { prefs ->
        prefs[embyTabLibraryKey(type)] ?: ""
    }
    // The key is derived from type, so type "x" uses "emby_tab_library_x" and each type keeps its
    // own choice. The flow above yields "" when a type has none.
    suspend fun setEmbyTabLibrary(type: String, sourceId: String) {
        context.dataStore.edit { it[embyTabLibraryKey(type)] = sourceId }
    }

    // ── 首页列表过滤器 ────────────────────────
    /** 过滤器 JSON */
    val homeListFilter: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_HOME_LIST_FILTER] ?: ""
    }
    // An empty string stands for no saved filter.
    suspend fun setHomeListFilter(json: String) {
        context.dataStore.edit { it[KEY_HOME_LIST_FILTER] = json }
    }

    // The names passed to the key builders are the identifiers stored on disk. Renaming one leaves
    // existing values unreachable under the new key.
    companion object {
        internal val KEY_PLAYER_ENGINE = stringKey("player_engine")
        internal val KEY_LAST_SOURCE_ID = stringKey("last_source_id")
        internal val KEY_THEME_MODE = stringKey("theme_mode")
        internal val KEY_LANGUAGE = stringKey("language")
        internal val KEY_EMBY_SOURCES = stringKey("emby_sources")
        internal val KEY_PROTOCOL_SOURCES = stringKey("protocol_sources")
        internal val KEY_SOURCES_V2_MIGRATED = booleanKey("sources_v2_migrated")
        internal val KEY_LOCAL_SCAN_ENABLED = booleanKey("local_scan_enabled")
        internal val KEY_SUB_COLOR = intKey("sub_color")
        internal val KEY_SUB_SIZE = intKey("sub_size")
        internal val KEY_SUB_POSITION = intKey("sub_position")
        internal val KEY_SUB_OFFSET = intKey("sub_offset")
        /**
         * Each map is read and written only through readTrackMap and writeTrackMap.
         */
        private val KEY_LAST_SUB_TRACK_MAP = stringKey("last_subtitle_track_map")
        private val KEY_LAST_AUDIO_TRACK_MAP = stringKey("last_audio_track_map")
        internal val KEY_SCREEN_MIRROR = booleanKey("screen_mirror")
        internal val KEY_LISTEN_VIDEO = booleanKey("listen_video")
        internal val KEY_AVOID_NOTCH = booleanKey("avoid_notch")
        internal val KEY_SUPER_RESOLUTION = booleanKey("super_resolution")
        internal val KEY_ASPECT_RATIO = stringKey("aspect_ratio")
        internal val KEY_SCALE_CUSTOM = intKey("scale_custom_pct")
        internal val KEY_PENDING_DOWNLOADS = stringKey("pending_downloads")
        internal val KEY_IPTV_SOURCES = stringKey("iptv_sources")
        /**
         * Holds a JSON object keyed by URL; each value is an object with "etag" and "lastModified"
         * strings.
         */
        private val KEY_IPTV_ETAGS = stringKey("iptv_etags")
        internal val KEY_DOWNLOAD_DIR = stringKey("download_dir")
        internal val KEY_FAVORITES = stringKey("favorites")
        internal val KEY_FAVORITES_SRC_MIGRATED = booleanKey("favorites_src_migrated")
        internal val KEY_FAST_FORWARD_SECONDS = stringKey("fast_forward_seconds")
        internal val KEY_SUBTITLE_SIZE = stringKey("subtitle_size")
        internal val KEY_SUBTITLE_POSITION = stringKey("subtitle_position")
        internal val KEY_SUBTITLE_OFFSET = stringKey("subtitle_offset")
        internal val KEY_EMBY_TAB_SOURCE = stringKey("emby_tab_source")
        /**
         * Builds a new key on each call; keys with equal names address the same stored value.
         */
        internal fun embyTabLibraryKey(type: String) = stringKey("emby_tab_library_$type")
        internal val KEY_AI_ASR_TIER = stringKey("ai_asr_tier")
        internal val KEY_AI_ASR_TIER_V2_MIGRATED = booleanKey("ai_asr_tier_v2_migrated")
        internal val KEY_AI_ASR_GPU_ACCEL = booleanKey("ai_asr_gpu_accelerated")
        internal val KEY_AI_MT_GPU_ACCEL = booleanKey("ai_mt_gpu_accelerated")
        internal val KEY_AI_GPU_ACCEL = booleanKey("ai_gpu_accelerated")
        internal val KEY_HOME_LIST_FILTER = stringKey("home_list_filter")

        // ── 账户登录 ──
        internal val KEY_ACCESS_TOKEN = stringKey("access_token")
        /**
         * clearAuthTokens removes this key together with the access token.
         */
        internal val KEY_REFRESH_TOKEN = stringKey("refresh_token")
        /**
         * accountInfoJson reads this key as nullable, so removing it through clearAccountInfo
         * makes that flow emit null.
         */
        internal val KEY_ACCOUNT_INFO = stringKey("account_info_json")
        internal val KEY_SERVER_BASE_URL = stringKey("server_base_url")
        /**
         * Stored as a JSON object mapping each host to its replacement string; setHostOverrides
         * writes it.
         */
        internal val KEY_HOST_OVERRIDES = stringKey("host_overrides")

        /** 服务器地址（默认值）。 */
        const val DEFAULT_SERVER_URL: String = "http://203.0.113.10:13999"
    }

    // ── 账户登录：token 与账户信息的读写 ──────────────

    /** 访问令牌（access_token）流；"" = 未登录。 */
    val accessToken: Flow<String> = AppPreferencesMap28(context.dataStore.data)

    /** 刷新令牌（refresh_token）流；"" = 未登录。 */
    val refreshToken: Flow<String> = AppPreferencesMap29(context.dataStore.data)

    /** 账户信息 JSON 流；null = 未登录。 */
    val accountInfoJson: Flow<String?> = context.dataStore.data.map { prefs -> prefs[KEY_ACCOUNT_INFO] }

    /** 服务器地址（缺省为 DEFAULT_SERVER_URL）。 */
    val serverBaseUrl: Flow<String> = context.dataStore.data.map { prefs -> prefs[KEY_SERVER_BASE_URL] ?: DEFAULT_SERVER_URL }

    // The URL isn't validated; the flow falls back to DEFAULT_SERVER_URL only while the key is
    // absent.
    suspend fun setServerBaseUrl(url: String) {
        context.dataStore.edit { prefs -> prefs[KEY_SERVER_BASE_URL] = url }
    }

    /** 外部主机改指向（JSON 对象 {host: 替换地址}），见 HostOverrides。 */
    val hostOverrides: Flow<Map<String, String>> = context.dataStore.data.map { prefs ->
        JSONObject(prefs[KEY_HOST_OVERRIDES] ?: "{}").let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
    }

    // The map is stored first and then assigned to HostOverrides.map. The in-memory copy changes
    // only after edit returns, and if edit throws, the assignment is skipped.
    suspend fun setHostOverrides(map: Map<String, String>) {
        context.dataStore.edit { prefs -> prefs[KEY_HOST_OVERRIDES] = JSONObject(map).toString() }
        HostOverrides.map = map
    }

    /** 保存 access_token。 */
    suspend fun setAccessToken(token: String) {
        // The token is stored as given. An empty string is kept as a value rather than removing
        // the key, unlike clearAuthTokens.
        context.dataStore.edit { prefs -> prefs[KEY_ACCESS_TOKEN] = token }
    }

    /** 保存 refresh_token。 */
    suspend fun setRefreshToken(token: String) {
        context.dataStore.edit { prefs -> prefs[KEY_REFRESH_TOKEN] = token }
    }

    /** 清除双 token。 */
    suspend fun clearAuthTokens() {
        // Both removals happen in one transaction, so observers never see one token cleared while
        // the other remains.
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_ACCESS_TOKEN)
            prefs.remove(KEY_REFRESH_TOKEN)
        }
    }

    /** 保存账户信息 JSON。 */
    suspend fun setAccountInfoJson(json: String) {
        context.dataStore.edit { prefs -> prefs[KEY_ACCOUNT_INFO] = json }
    }

    /** 清除账户信息。 */
    suspend fun clearAccountInfo() {
        // Removing the key, rather than writing "", is what lets accountInfoJson emit null.
        context.dataStore.edit { prefs -> prefs.remove(KEY_ACCOUNT_INFO) }
    }
}

/*
 * Manages the IPTV channel list for one source URL, which the screen reads through StateFlows.
 * Room is the store: each emission of the IPTV rows is turned into items, and if this source has
 * no rows yet the M3U playlist is downloaded once and written back to Room. Each time a list is
 * applied, group counts are rebuilt and a background health check starts. The check probes pending
 * streams in batches and saves each result to both the StateFlow and Room. filteredList() combines
 * the search text, the selected group and the availability toggle over the current channels.
 */
package com.quatano.android.ui.screens.iptv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.iptv.IptvChannel
import com.quatano.android.data.prefs.M3uCacheInfo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * IPTV 频道 ViewModel：管理分组浏览、磁盘缓存加载、M3U 拉取、本地存储、后台健康检查。
 */
class IptvChannelViewModel(
    app: Application,
    private val sourceUrl: String
) : AndroidViewModel(app) {

    /**
     * The Application must be AVPlayerApplication, or this cast throws ClassCastException while
     * the ViewModel is being built.
     */
    private val container = (app as AVPlayerApplication).container
    private val repository = container.videoRepository
    private val iptvService = container.iptvService
    private val prefs = container.preferences

    private val _channels = MutableStateFlow<List<IptvChannelItem>>(emptyList())
    val channels: StateFlow<List<IptvChannelItem>> = _channels.asStateFlow()

    /**
     * This holds only a placeholder until refreshGroupStats runs; the first entry always sits
     * where that method puts its all-channels total.
     */
    private val _groups = MutableStateFlow(listOf(IptvGroupCount("", 0)))
    val groups: StateFlow<List<IptvGroupCount>> = _groups.asStateFlow()

    /**
     * Starts as true so the screen shows loading until the first Room emission has been applied or
     * a fetch has finished.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    private val _searchText = MutableStateFlow("")
    val searchText: StateFlow<String> = _searchText.asStateFlow()

    /**
     * The literal 全部 turns off the group filter in filteredList; any other value is matched
     * exactly against the ';'-separated tags of a channel.
     */
    private val _selectedGroup = MutableStateFlow("全部")
    val selectedGroup: StateFlow<String> = _selectedGroup.asStateFlow()

    private val _filterAvailable = MutableStateFlow(true)
    val filterAvailable: StateFlow<Boolean> = _filterAvailable.asStateFlow()

    /**
     * Nothing in this class changes it, so it stays equal to sourceUrl and limits both the group
     * counts and filteredList to that source.
     */
    private val _selectedUrl = MutableStateFlow(sourceUrl)
    val selectedUrl: StateFlow<String> = _selectedUrl.asStateFlow()

    /**
     * fetchAttempted allows only one auto-fetch for the life of this ViewModel, even if the fetch
     * stores no rows; isFetching blocks a second fetch while one is running.
     */
    private var fetchAttempted = false
    private var isFetching = false

    init {
        loadFromDb()
    }

    fun onSearch(text: String) { _searchText.value = text }

    fun onSelectGroup(group: String) { _selectedGroup.value = group }

    fun toggleFilterAvailable() { _filterAvailable.value = !_filterAvailable.value }

    // ── Load from Room (presets or M3U sources) ──────────────────────

    private fun loadFromDb() {
        viewModelScope.launch {
            // The collector runs again on every change to the IPTV table, including the rows this
            // class writes itself in persistChannels and healthCheck.
            repository.observeIptv().collect { all ->
                val items = all.mapNotNull { entity -> toItem(entity) }

                // 首次加载：Room 中无当前源的记录 → 拉取
                val hasMyRecords = if (sourceUrl.isNotEmpty()) {
                    // Rows with an empty sourceUrl count as belonging to every source, which
                    // matches the rule in filteredList.
                    items.any { it.sourceUrl.isEmpty() || it.sourceUrl == sourceUrl }
                } else {
                    items.isNotEmpty()
                }
                // When this source has no rows, nothing is shown yet; the list will appear through
                // a later emission or through the fetch itself.
                if (!hasMyRecords && sourceUrl.isNotEmpty()) {
                    if (!fetchAttempted) {
                        fetchAttempted = true
                        autoFetchPresets()
                    }
                    return@collect
                }

                // 回调与 healthCheck 竞争 → 跳过
                if (_isChecking.value) return@collect

                // 加载磁盘缓存数据
                applyChannelData(items)
                // Emissions that arrive while a check is running are dropped before they reach
                // this point. For example, the upsert from persistChannels right after a fetch is
                // dropped, because applyChannelData has already started the check.
                _isLoading.value = false
            }
        }
    }

    /** 将 VideoEntity 转换为 IptvChannelItem，过滤非 IPTV 数据。 */
    private fun toItem(entity: VideoEntity): IptvChannelItem? {
        // 仅处理 IPTV 占位记录
        if (entity.category != "IPTV" ||
            entity.videoSrc.isBlank()) return null
        val overview = entity.overview

        // 从占位文本中提取分组和源地址
        var group = ""
        var parsedSourceUrl = ""
        // Example: an overview of "grp:News;Sports|src:S" gives the group "News;Sports" and a
        // parsed source of "S". Without "|src:", everything after "grp:" becomes the group.
        val markerIdx = overview.indexOf("grp:")
        if (markerIdx >= 0) {
            val rest = overview.substring(markerIdx + 4).trim()
            group = rest
            val sepIdx = rest.indexOf("|src:")
            if (sepIdx >= 0) {
                parsedSourceUrl = rest.substring(sepIdx + 5).trim()
                group = rest.substring(0, sepIdx).trim()
            }
        }

        // iptvSource 列优先于解析结果
        val src = if (entity.iptvSource.isNotBlank()) entity.iptvSource else parsedSourceUrl
        // An item with no stored source falls back to this ViewModel's sourceUrl, so it passes the
        // source filters.
        val effectiveSourceUrl = if (src.isEmpty() && sourceUrl.isNotEmpty()) sourceUrl else src

        return IptvChannelItem(
            dbId = entity.id,
            name = entity.title,
            streamUrl = entity.videoSrc,
            logo = if (entity.poster.isNotBlank()) entity.poster else "",
            group = group.ifEmpty { "" },
            checkState = entity.checkState,
            rttMs = entity.rttMs,
            sourceUrl = effectiveSourceUrl
        )
    }

    // ── M3U 拉取（从 URL） ──────────────────────────────────────────

    private fun autoFetchPresets() {
        if (isFetching) return
        isFetching = true
        _isLoading.value = true
        _statusText.value = I18n.t("正在获取频道列表...")

        viewModelScope.launch {
            // 读取缓存标签，判断是否需要重新下载
            val cached = prefs.getM3uCacheInfo(sourceUrl)
            val cachedEtag = cached?.etag ?: ""
            val cachedLastMod = cached?.lastModified ?: ""
            // The stored ETag and Last-Modified values are sent so the server can answer that the
            // playlist is unchanged.
            val result = iptvService.fetchM3uPlaylist(sourceUrl, cachedEtag, cachedLastMod)
                // Room holds none of this source's channels, so "unchanged" has nothing to keep: fetch it whole.
                .let { if (it.unchanged) iptvService.fetchM3uPlaylist(sourceUrl) else it }

            // 频道列表无变化，跳过更新
            if (result.unchanged) {
                _isLoading.value = false
                isFetching = false
                return@launch
            }

            // Cache tags are saved only when the response carried at least one of them.
            if (result.etag.isNotEmpty() || result.lastModified.isNotEmpty()) {
                prefs.saveM3uCacheInfo(sourceUrl, M3uCacheInfo(result.etag, result.lastModified))
            }

            // streamUrl 级别去重，避免 M3U 中重复频道
            val seen = HashSet<String>()
            // HashSet.add returns false for a repeat, so only the first channel with each
            // streamUrl is kept.
            val deduped = result.channels.filter { seen.add(it.streamUrl) }

            val items = deduped.map { ch ->
                val group = ch.group.ifBlank { "" }
                IptvChannelItem(
                    name = ch.name,
                    streamUrl = ch.streamUrl,
                    logo = ch.logo,
                    group = group,
                    checkState = "pending",
                    rttMs = -1,
                    sourceUrl = sourceUrl
                )
            }

            val fetchedMsg = I18n.t("") + " " + items.size + " " +
                    I18n.t("")
            _statusText.value = fetchedMsg
            _isLoading.value = false
            // Items are shown and checked before they are persisted, so the Room write that
            // follows arrives while the check is running and is dropped.
            applyChannelData(items)

            // 持久化到 Room
            persistChannels(deduped)
            isFetching = false
        }
    }

    private suspend fun persistChannels(channels: List<IptvChannel>) {
        // An empty result leaves the rows already stored for this source in place.
        if (channels.isEmpty()) return
        try {
            // Rows for this source are cleared first, so channels that left the playlist do not
            // remain. An exception in either step is caught and dropped.
            repository.clearIptvBySource(sourceUrl)
            val entities = channels.map { ch ->
                VideoEntity(
                    title = ch.name,
                    poster = ch.logo.ifBlank { "" },
                    overview = "grp:" + ch.group.ifBlank { "" } + "|src:" + sourceUrl,
                    videoSrc = ch.streamUrl,
                    category = "IPTV",
                    checkState = "pending",
                    rttMs = -1,
                    iptvSource = sourceUrl
                )
            }
            repository.upsertAll(entities)
            prefs.updateIptvChannelCount(sourceUrl, channels.size.toString())
        } catch (e: Throwable) {
        }
    }

    // ── 缓存数据写入 ────────────────────────────────────────────────

    private fun applyChannelData(items: List<IptvChannelItem>) {
        // Group stats are rebuilt before the channels are published, and the check then reads the
        // list just stored.
        refreshGroupStats(items)
        _channels.value = items
        _statusText.value = ""
        healthCheck()
    }

    // ── 手动重置 & 检测 ────────────────────────────────────────────

    fun resetAndCheck() {
        if (_isChecking.value) return
        // Marking every item pending makes healthCheck probe the whole list again, not only new
        // items.
        val updated = _channels.value.map {
            it.copy(
                checkState = "pending",
                rttMs = -1
            )
        }
        refreshGroupStats(updated)
        _channels.value = updated
        healthCheck()
    }

    // ── 健康检测（逐批写入 Room） ──────────────────────────────────

    private fun healthCheck() {
        // This returns early if a check is already running, so the batches below are built once
        // for each run.
        val list = _channels.value
        if (list.isEmpty() || _isChecking.value) return
        _isChecking.value = true
        _statusText.value = I18n.t("正在检测频道可用性...")

        // 仅检测 pending 状态的条目
        val batches = mutableListOf<Pair<List<Int>, List<String>>>()
        // The list is cut into windows of 60 positions, and each window keeps only its pending
        // indices. For example, 130 items give windows 0–59, 60–119 and 120–129; a window with no
        // pending items adds no batch.
        var lo = 0
        while (lo < list.size) {
            val hi = minOf(lo + 60, list.size)
            val pendingIdx = (lo until hi).filter { list[it].checkState == "pending" }
            if (pendingIdx.isNotEmpty()) {
                batches.add(pendingIdx to pendingIdx.map { list[it].streamUrl })
            }
            lo += 60
        }
        if (batches.isEmpty()) {
            _isChecking.value = false
            _statusText.value = ""
            return
        }

        // This means two workers, each sending a whole batch to batchCheck with a 1200 ms timeout
        // and 20 concurrent probes.
        val parallelBatches = 2
        val timeoutMs = 1200
        val concurrency = 20
        viewModelScope.launch {
            // The workers share this counter to take the next batch index. A worker stops once the
            // index passes the last batch.
            var nextBatch = 0

            suspend fun runBatch() {
                while (true) {
                    val batchIdx = nextBatch
                    nextBatch++
                    if (batchIdx >= batches.size) break

                    val (indices, urls) = batches[batchIdx]
                    val results = iptvService.batchCheck(
                        urls,
                        timeoutMs,
                        concurrency
                    )

                    // 立即应用到 StateFlow
                    val updated = _channels.value.toMutableList()
                    for (idx in indices.indices) {
                        val origIdx = indices[idx]
                        // A result is applied only if batchCheck returned one for that position
                        // and the list still has that index.
                        if (idx < results.size && origIdx < updated.size) {
                            val r = results[idx]
                            updated[origIdx] = updated[origIdx].copy(
                                checkState = if (r.ok) "ok" else "fail",
                                rttMs = r.rttMs
                            )
                        }
                    }
                    refreshGroupStats(updated)
                    _channels.value = updated

                    // 逐条写入 Room
                    for (origIdx in indices) {
                        val item = updated[origIdx]
                        repository.updateIptvState(item.streamUrl, item.checkState, item.rttMs)
                    }
                }
            }

            // coroutineScope returns only when every worker has finished, so the final count below
            // sees all results.
            coroutineScope {
                repeat(minOf(parallelBatches, batches.size)) {
                    launch { runBatch() }
                }
            }

            with(_channels.value) {
                val onlineCount = count { it.checkState == "ok" }
                _statusText.value = I18n.t("") + " " + onlineCount + " " +
                        I18n.t("")
            }
            _isChecking.value = false
        }
    }

    // ── Group stats ────────────────────────────────────────────────

    private fun refreshGroupStats(items: List<IptvChannelItem>) {
        var online = 0
        val groupCounts = LinkedHashMap<String, Int>()
        val groupOnline = LinkedHashMap<String, Int>()
        for (item in items) {
            // Failed channels are left out of all counts, as they are hidden in filteredList.
            if (item.checkState == "fail") continue
            // 与 filteredList 一样只数当前直播源的频道
            if (_selectedUrl.value.isNotEmpty() && item.sourceUrl.isNotEmpty() && item.sourceUrl != _selectedUrl.value) continue
            val isOnline = item.checkState == "ok"
            if (isOnline) online++
            for (tag in item.group.split(';')) {
                val t = tag.trim()
                if (t.isEmpty()) continue
                groupCounts[t] = (groupCounts[t] ?: 0) + 1
                if (isOnline) groupOnline[t] = (groupOnline[t] ?: 0) + 1
            }
        }
        val allItem = IptvGroupCount("", online)
        // Groups are ordered by their count of non-failed channels, but each entry shows only its
        // online count. Example: A with "News;Sports" ok and B with "News" pending give News (1)
        // before Sports (1), and the all entry shows 1.
        val grouped = groupCounts.entries
            .sortedByDescending { it.value }
            .map { (tag, _) ->
                IptvGroupCount(tag, groupOnline[tag] ?: 0)
            }
        _groups.value = listOf(allItem) + grouped
    }

    // ── Filtered list ──────────────────────────────────────────────

    fun filteredList(): List<IptvChannelItem> {
        // The filters run in this order: source, then removal of failed items, group,
        // availability, and finally a case-insensitive substring match on the name.
        var base = _channels.value
        // 按 sourceUrl 过滤，确保只显示当前选中直播源的频道
        val filterUrl = _selectedUrl.value
        if (filterUrl.isNotEmpty()) {
            base = base.filter { it.sourceUrl.isEmpty() || it.sourceUrl == filterUrl }
        }
        base = base.filter { it.checkState != "fail" }

        val target = _selectedGroup.value
        if (target != "全部") {
            base = base.filter { m -> m.group.split(';').any { it.trim() == target } }
        }
        if (_filterAvailable.value) {
            base = base.filter { it.checkState == "ok" }
        }
        val q = _searchText.value.trim()
        if (q.isNotEmpty()) {
            val ql = q.lowercase()
            base = base.filter { it.name.lowercase().contains(ql) }
        }
        return base
    }

    /**
     * This passes sourceUrl to the constructor, because the default factory cannot supply that
     * argument.
     */
    class Factory(
        private val app: Application,
        private val sourceUrl: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            IptvChannelViewModel(app, sourceUrl) as T
    }
}

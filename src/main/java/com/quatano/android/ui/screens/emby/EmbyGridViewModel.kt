/*
 * Holds the state for a grid page of videos from media servers, where the backends and the library
 * names derived from their videos are shown as chips. The selected backend and library live in two
 * MutableStateFlows. Both are restored from preferences at start and written back whenever the
 * user changes them. `content` combines these with all server configs and all server videos, so
 * any change in the four inputs rebuilds the backend's chips, the effective selection and the
 * filtered grid list. Filter state is kept separately for each backend and lasts as long as the
 * ViewModel.
 */
package com.quatano.android.ui.screens.emby

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.server.MediaServerType
import com.quatano.android.ui.common.ListFilterState
import com.quatano.android.ui.screens.connect.displayName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Emby 宫格页的状态：
 *  - 媒体服作为顶层 chip
 *  - 选定后显示该服的分类选择
 *  - 宫格展示选中分类的视频
 */
class EmbyGridViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException if the Application is not an AVPlayerApplication.
     */
    private val container  = (app as AVPlayerApplication).container
    private val repository = container.videoRepository
    private val sourceManager = container.sourceManager
    private val prefs      = container.preferences

    /** 4 个媒体服，固定顺序就是 chip 顺序。 */
    val backends: List<MediaServerType> = listOf(
        MediaServerType.EMBY,
        MediaServerType.JELLYFIN,
        MediaServerType.PLEX,
        MediaServerType.FEINIU,
    )

    /** 当前选中的媒体服。 */
    private val _backend = MutableStateFlow(MediaServerType.EMBY)

    /**
     * 当前服选中的分类（宫格里的“媒体库”）。
     * null 或不在分类列表里时取第一个分类。
     */
    private val _library = MutableStateFlow<String?>(null)

    // ── 独立筛选状态：按服隔离
    private val filterSlots: MutableMap<MediaServerType, ListFilterState> = mutableMapOf()
    /**
     * `getOrPut` creates the filter state the first time a backend is asked for. Later calls
     * return that same instance, so switching chips back and forth keeps each backend's filters.
     */
    fun filterStateFor(backend: MediaServerType): ListFilterState =
        filterSlots.getOrPut(backend) { ListFilterState() }

    /** 收藏集合。 */
    val favoriteKeys: StateFlow<Set<String>> = prefs.favoriteKeys
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /**
     * Restoration runs asynchronously, so `content` first emits with EMBY and a null library. A
     * persisted name that `valueOf` rejects, or that is ZSPACE, keeps the current backend. A blank
     * library becomes null, which means the first chip.
     */
    init {
        viewModelScope.launch {
            // 读持久化的 tab 状态
            val persistedBackend =
                runCatching { MediaServerType.valueOf(prefs.embyTabSource.first()) }
                    .getOrNull()
                    ?.takeIf { it != MediaServerType.ZSPACE }
            persistedBackend?.let { _backend.value = it }
            _library.value = prefs.embyTabLibrary(_backend.value.name).first()
                .takeIf { it.isNotBlank() }
        }
    }

    /** 各服务给 chip 展示的名字：首个配置的主机名，没有配置时用类型名。*/
    val backendServerNames: StateFlow<Map<MediaServerType, String>> =
        sourceManager.serverConfigsFlowAll().map { configs ->
            backends.associateWith { t ->
                configs.firstOrNull { it.mediaType == t }?.let { cfg ->
                    Uri.parse(cfg.baseUrl).host ?: cfg.baseUrl
                } ?: t.displayName()
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** UI 主状态。取自当前服的视频按分类拆出来的 chips + 选中分类 + 视频列表。 */
    data class Content(
        val backend: MediaServerType = MediaServerType.EMBY,
        val configs: List<ServerSourceConfig> = emptyList(),
        val chips: List<String> = emptyList(),
        val selectedLibrary: String? = null,
        val videos: List<VideoEntity> = emptyList(),
        /** 全部服配置里有没有任何媒体服（Emby/Jellyfin/Plex 等非 Z 空间）。 */
        val hasAnyServerConfig: Boolean = false,
    )

    /**
     * Until there is a subscriber, or until the first emission, `value` is the default Content()
     * with empty configs and videos.
     */
    val content: StateFlow<Content> = combine(
        sourceManager.serverConfigsFlowAll(),
        repository.observeByServer(isServer = true),
        _backend,
        _library,
    ) { configs, videos, backend, lib ->
        val sel = configs.filter { it.mediaType == backend }.sortedBy { it.sourceId }
        val selIds = sel.map { it.sourceId }.toHashSet()
        val srvVideos = videos.filter { it.sourceId in selIds }
        val chips = srvVideos.mapNotNull { libraryNameOf(it.category) }.distinct()
        // For example, with a stored "Movies" and chips ["TV", "Anime"], "TV" is selected. With no
        // chips, the selection is null and the grid shows every video of the backend.
        val selectedLibrary = if (lib != null && lib in chips) lib else chips.firstOrNull()
        val gridVideos = if (selectedLibrary == null) srvVideos
        else srvVideos.filter { libraryNameOf(it.category) == selectedLibrary }
        // This checks every config, not only the selected backend's, so it can be true while
        // `configs` is empty.
        val hasServer = configs.any { it.mediaType != MediaServerType.ZSPACE }
        Content(
            backend = backend,
            configs = sel,
            chips = chips,
            selectedLibrary = selectedLibrary,
            videos = gridVideos,
            hasAnyServerConfig = hasServer,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Content())

    fun selectBackend(type: MediaServerType) {
        // Reselecting the current backend returns early, so its library is not reloaded from
        // preferences.
        if (_backend.value == type) return
        _backend.value = type
        // Until the stored library is read, `_library` still holds the previous backend's name.
        // `content` then falls back to the first chip unless that name also exists here.
        viewModelScope.launch {
            prefs.setEmbyTabSource(type.name)
            // 切服务时自动恢复该服务上次选中的分类
            _library.value = prefs.embyTabLibrary(type.name).first()
                .takeIf { it.isNotBlank() }
        }
    }
    fun selectLibrary(libraryName: String) {
        _library.value = libraryName
        // 持久化：当前服的分类 chip
        viewModelScope.launch {
            // The backend is read when the coroutine runs, not when the chip was tapped.
            prefs.setEmbyTabLibrary(_backend.value.name, libraryName)
        }
    }

    /** 下拉刷新：重扫当前服的全部片源。 */
    fun refresh() {
        // Only sources of the backend in the latest emitted snapshot are scanned. With the initial
        // default state, nothing is scanned.
        content.value.configs.forEach { sourceManager.scanSource(it.sourceId) }
    }

    /** 给宫格卡当 sourceLabel 用：就是分类名。 */
    fun sourceLabelOf(video: VideoEntity): String = libraryNameOf(video.category).orEmpty()

    private fun libraryNameOf(category: String): String? {
        if (category.isBlank()) return null
        // "a/Movies/x.mp4" yields "Movies", while "a/Movies" and "a//x" yield null because there
        // are fewer than three segments or the second segment is blank.
        val parts = category.split('/')
        // 至少三段时，第二段为库名
        return if (parts.size >= 3 && parts[1].isNotBlank()) parts[1] else null
    }
}

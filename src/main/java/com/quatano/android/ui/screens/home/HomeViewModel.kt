/*
 * Builds the home screen's state from the source manager, video repository and preferences. Server
 * configs and stored videos are combined to drop some entries and then grouped by movie, and both
 * the shown video list and the per-group source labels come from that one grouped flow. Scan state
 * is passed straight through from the source manager. The list filter is loaded from preferences
 * once, then written back whenever it changes.
 */
package com.quatano.android.ui.screens.home

import android.app.Application
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.AppContainer
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.metadata.VideoGroup
import com.quatano.android.data.metadata.VideoGroupUtil
import com.quatano.android.data.model.VideoSource
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.repository.VideoRepository
import com.quatano.android.data.source.SourceManager
import com.quatano.android.server.MediaServerType
import com.quatano.android.ui.common.ListFilterState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws at construction if the application is not an AVPlayerApplication.
     */
    private val container: AppContainer = (app as AVPlayerApplication).container
    private val sourceManager: SourceManager = container.sourceManager
    private val repository: VideoRepository = container.videoRepository
    private val prefs: AppPreferences = container.preferences

    val filterState = ListFilterState()

    val sources: StateFlow<List<VideoSource>> = sourceManager.sources

    // IPTV entries and videos of non-ZSPACE server sources are left out of the home list.
    private val groups: StateFlow<List<VideoGroup>> = combine(
        sourceManager.serverConfigsFlowAll(),
        repository.observeAll(),
    ) { configs, videos ->
        val nativeServerSourceIds = configs
            .filter { it.mediaType != MediaServerType.ZSPACE }
            .map { it.sourceId }
            .toHashSet()
        // ZSPACE server sources are not in the excluded set, so their videos stay in the list.
        videos.filter { video ->
            video.category != "IPTV" && video.sourceId !in nativeServerSourceIds
        }
    }
        .map { videos -> VideoGroupUtil.groupVideosByMovie(videos) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Each group contributes only its main video, so a movie stored as several files appears once.
     */
    val videos: StateFlow<List<VideoEntity>> = groups
        .map { groupList -> groupList.map { it.mainVideo } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val sourceLabelSets: StateFlow<Map<Long, Set<String>>> = combine(
        groups,
        sourceManager.sources,
    ) { groupList, srcs ->
        val idToLabel = srcs.associate { it.id to it.type.label }
        // Keyed by the main video's id. A file whose source is missing from sources adds no label,
        // and two files from sources of the same type give a single label.
        groupList.associate { g ->
            g.mainVideo.id to g.files.mapNotNull { idToLabel[it.sourceId] }.toSet()
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val isScanning: StateFlow<Boolean> = sourceManager.isScanning
    val scanStatus: StateFlow<String> = sourceManager.scanStatus
    val scrapeQuotaExhausted: StateFlow<Boolean> = sourceManager.scrapeQuotaExhausted

    /** Favorite keys — reactive. */
    val favoriteKeys: StateFlow<Set<String>> = prefs.favoriteKeys
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    init {
        viewModelScope.launch {
            // The saved filter must be applied before the snapshotFlow starts. Its first emission
            // is the current state, so starting earlier would write the defaults over the saved
            // filter.
            filterState.applyJson(prefs.homeListFilter.first())

            snapshotFlow { filterState.toJson() }
                .collect { prefs.setHomeListFilter(it) }
        }
    }

    fun refresh() {
        // Only the local source is rescanned.
        sourceManager.scanSource(SourceManager.SOURCE_LOCAL.id)
    }
}

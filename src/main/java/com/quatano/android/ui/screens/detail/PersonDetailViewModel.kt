/*
 * Builds the list of films linked to one person for a detail screen, combining local library rows
 * with results from each configured media server. On creation the view model reads the stored
 * server configs and the whole local list once. It runs the queries, removes duplicates, publishes
 * the result through movies, and then clears loading. Server results are matched back to local
 * rows of the same source, so those rows keep their existing ids, durations and playback progress.
 * play navigates at once for stored rows, and saves unsaved rows first to get an id.
 */
package com.quatano.android.ui.screens.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.model.toEntity
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 参与者详情: 按人物汇总本地库与各服务器源中的影片。
 * 未入库的条目在播放前先写入 DB, 再按得到的 id 导航。
 */
class PersonDetailViewModel(
    app: Application,
    private val personName: String,
    private val personId: String,
) : AndroidViewModel(app) {

    private val container = (app as AVPlayerApplication).container
    private val sourceManager = container.sourceManager
    internal val repository = container.videoRepository

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _movies = MutableStateFlow<List<VideoEntity>>(emptyList())
    val movies: StateFlow<List<VideoEntity>> = _movies.asStateFlow()

    init {
        viewModelScope.launch {
            // If reading the configs or the local rows fails, an empty list is used instead, so
            // the screen still finishes loading.
            val sources = runCatching { sourceManager.serverConfigsFromStore() }.getOrDefault(emptyList())
            val localAll = runCatching { repository.observeAll().first() }.getOrDefault(emptyList())
            val merged = buildList {
                if (personId.startsWith(TMDB_ID_PREFIX)) {
                    // TMDB 人物只在本地库内按名匹配, 不查询服务器源
                    addAll(queryLocal(localAll))
                } else {
                    // A blank person id adds local name matches ahead of the server results, while
                    // a non-blank id without the prefix skips local rows here.
                    if (personId.isBlank()) addAll(queryLocal(localAll))
                    sources.forEach { cfg -> addAll(query(cfg, localAll)) }
                }
            }
                .distinctBy { it.videoSrc.ifBlank { it.title } }
            _movies.value = merged
            // loading becomes false only after movies has been set.
            _loading.value = false
        }
    }

    private fun queryLocal(localAll: List<VideoEntity>): List<VideoEntity> {
        val name = personName.trim()
        if (name.isEmpty()) return emptyList()
        // Names are compared exactly after trimming, across directors, actors and writers joined
        // by commas. With the text "Ann Lee, Bo", the name "Bo" matches but "bo" does not.
        return localAll
            .filter { !it.isServer && it.videoSrc.isNotBlank() }
            .filter { (it.directors + "," + it.actors + "," + it.writers).split(",")
                .any { n -> n.trim() == name } }
    }

    private suspend fun query(cfg: ServerSourceConfig, localAll: List<VideoEntity>): List<VideoEntity> {
        val raw = try {
            clientFor(cfg.mediaType).getMoviesByPerson(
                ServerConfig(cfg.baseUrl, cfg.username, cfg.password, cfg.apiKey, cfg.libraryId),
                personName, personId
            )
        } catch (e: Exception) {
            // A failing client only empties the results for this source, and the other sources
            // still add theirs.
            emptyList()
        }

        return try {
            // 同源本地条目按 Emby 项 id 与标题建索引
            val localFileIds = HashMap<String, VideoEntity>()
            val localTitles = HashMap<String, VideoEntity>()
            // putIfAbsent keeps the first local row for each key, so later duplicates are ignored.
            localAll.filter { it.sourceId == cfg.sourceId }.forEach { local ->
                EMBY_ITEM_ID.find(local.videoSrc)?.let { localFileIds.putIfAbsent(it.groupValues[1], local) }
                local.title.trim().lowercase().takeIf { it.isNotEmpty() }?.let { localTitles.putIfAbsent(it, local) }
            }
            // plex/飞牛按标题匹配当前源内已有的本地条目; 匹配到时沿用其 id、时长与播放进度
            raw.map { remote ->
                val entity = remote.toEntity().copy(isServer = true, sourceId = cfg.sourceId)
                // Emby, Jellyfin and ZSpace entries match by the item id taken from the
                // "/emby/Videos/<id>/stream" path, and all other types match by trimmed,
                // lowercased title.
                val local = when (cfg.mediaType) {
                    com.quatano.android.server.MediaServerType.EMBY,
                    com.quatano.android.server.MediaServerType.JELLYFIN,
                    com.quatano.android.server.MediaServerType.ZSPACE ->
                        EMBY_ITEM_ID.find(entity.videoSrc)?.let { localFileIds[it.groupValues[1]] }
                    else -> localTitles[entity.title.trim().lowercase()]
                }
                // A matched entry keeps the remote metadata but takes the local id and progress.
                // The local duration is used only when it is positive, otherwise the remote one
                // stays.
                if (local == null) entity
                else entity.copy(
                    id = local.id,
                    duration = local.duration.takeIf { it > 0L } ?: entity.duration,
                    progress = local.progress
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun play(movie: VideoEntity, navigate: (Long) -> Unit) {
        // An entry with neither a stream address nor a file path cannot be played, so the call
        // does nothing.
        if (movie.videoSrc.isBlank() && movie.filePath.isBlank()) return
        if (movie.id > 0L) {
            navigate(movie.id)
            return
        }
        viewModelScope.launch {
            // If the upsert fails or returns a non-positive id, navigate is never called.
            val id = runCatching { repository.upsert(movie) }.getOrDefault(0L)
            if (id > 0) navigate(id)
        }
    }

    private fun clientFor(type: MediaServerType): MediaServerClient = when (type) {
        MediaServerType.EMBY -> container.embyService
        MediaServerType.JELLYFIN -> container.jellyfinService
        MediaServerType.ZSPACE -> container.zSpaceService
        MediaServerType.PLEX -> container.plexService
        MediaServerType.FEINIU -> container.feiNiuService
    }

    /**
     * Passes the person name and id into the constructor, which the default provider cannot
     * supply.
     */
    class Factory(
        private val app: Application,
        private val personName: String,
        private val personId: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PersonDetailViewModel(app, personName, personId) as T
    }

    companion object {
        /**
         * Person ids that start with this prefix limit the search to the local library.
         */
        private const val TMDB_ID_PREFIX = "tmdb:"
        private val EMBY_ITEM_ID = Regex("""/emby/Videos/([^/?]+)/stream""")
    }
}

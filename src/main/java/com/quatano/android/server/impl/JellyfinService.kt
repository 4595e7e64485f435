package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.ServerLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class JellyfinService(private val http: OkHttpClient) : MediaServerClient {

    override val type = MediaServerType.JELLYFIN
    private val json = Json { ignoreUnknownKeys = true }
    private var token = ""
    private var baseUrl = ""
    private var userId = ""

    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            baseUrl = config.baseUrl.trimEnd('/')
            val body = json.encodeToString(JellyfinAuthBody(config.username, config.password))
            val req = Request.Builder()
                .url("$baseUrl/emby/Users/AuthenticateByName")
                .addHeader("X-Emby-Authorization", AUTH_HEADER)
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()

            http.newCall(req).execute().use { response ->
                if (!response.isSuccessful) error("Jellyfin 鉴权失败: HTTP ${response.code}")

                val auth = json.decodeFromString<JellyfinAuthResponse>(response.body!!.string())
                token = auth.accessToken
                userId = auth.user?.id ?: ""
                if (userId.isBlank()) userId = "0"
                userId
            }
        }
    }

    override suspend fun getLibraryViews(config: ServerConfig): Result<List<ServerLibrary>> = withContext(Dispatchers.IO) {
        runCatching {
            ensureSession(config).getOrThrow()
            val req = Request.Builder()
                .url("$baseUrl/emby/Users/${currentUserId()}/Views")
                .header("X-Emby-Token", token)
                .build()
            http.newCall(req).execute().use { response ->
                if (!response.isSuccessful) error("${response.code}")
                val raw = json.decodeFromString<JellyfinItemsResponse>(response.body!!.string())
                raw.items.orEmpty().map { ServerLibrary(it.id, it.name) }
            }
        }
    }

    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> = withContext(Dispatchers.IO) {
        ensureSession(config).getOrThrow()
        val url = "$baseUrl/emby/Users/${currentUserId()}/Items?" +
            "ParentId=$libraryId&IncludeItemTypes=Movie,Episode,Video&Recursive=true" +
            "&Fields=Overview,ProductionYear,OfficialRating,PrimaryImageAspectRatio,CriticRating,Studios,Persons,People,Genres,RunTimeTicks,ProviderIds" +
            "&SortBy=DateCreated&SortOrder=Descending"
        val req = Request.Builder().url(url).header("X-Emby-Token", token).build()
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) error("${response.code}")
            val raw = json.decodeFromString<JellyfinItemsResponse>(response.body!!.string())
            raw.items.orEmpty().map { it.toVideoData(type.name.lowercase(), baseUrl, token) }
        }
    }

    override suspend fun getMoviesByPerson(config: ServerConfig, personName: String, personId: String): List<VideoData> = withContext(Dispatchers.IO) {
        ensureSession(config).getOrThrow()
        val url = "$baseUrl/emby/Users/${currentUserId()}/Items?" +
            "PersonIds=$personId&IncludeItemTypes=Movie&Recursive=true"
        val req = Request.Builder().url(url).header("X-Emby-Token", token).build()
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList()
            val raw = json.decodeFromString<JellyfinItemsResponse>(response.body!!.string())
            raw.items.orEmpty().map { it.toVideoData(type.name.lowercase(), baseUrl, token) }
        }
    }

    private fun currentUserId(): String = userId.ifEmpty { "0" }

    // Reuses the current session unless there is none yet or the server address changed.
    private suspend fun ensureSession(config: ServerConfig): Result<String> {
        return if (userId.isEmpty() || baseUrl != config.baseUrl.trimEnd('/')) connect(config) else Result.success(userId)
    }

    companion object {
        private const val AUTH_HEADER = "MediaBrowser Client=\"HaoshiPlayer\", Device=\"Android\", DeviceId=\"haoshiplayer-android-001\", Version=\"1.0.0\""
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}

package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.ServerLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class EmbyService(private val http: OkHttpClient) : MediaServerClient {

    override val type: MediaServerType = MediaServerType.EMBY

    private val json = Json { ignoreUnknownKeys = true }
    private var token: String = ""
    private var baseUrl: String = ""
    private var userId: String = ""

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private const val AUTH_HEADER = "MediaBrowser Client=\"HaoshiPlayer\", " +
            "Device=\"Android\", DeviceId=\"haoshiplayer-android-001\", Version=\"1.0.0\""
    }

    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            baseUrl = config.baseUrl.trimEnd(*charArrayOf())
            val body = json.encodeToString(
                AuthenticateByNameBody.serializer(),
                AuthenticateByNameBody(Username = config.username, Pw = config.password)
            )
            val request = Request.Builder()
                .url("$baseUrl/emby/Users/AuthenticateByName")
                .addHeader("X-Emby-Authorization", AUTH_HEADER)
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()

            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error(response.code.toString())
                val result = json.decodeFromString(
                    AuthenticateResponse.serializer(),
                    response.body!!.string()
                )
                token = result.AccessToken
                userId = result.User.Id
                userId
            }
        }
    }

    override suspend fun getLibraryViews(config: ServerConfig): Result<List<ServerLibrary>> = withContext(Dispatchers.IO) {
        runCatching {
            ensureSession(config).getOrThrow()
            fetchViews().map { ServerLibrary(it.Id, it.Name) }
        }
    }

    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> = withContext(Dispatchers.IO) {
        ensureSession(config).getOrThrow()
        val url = "$baseUrl/emby/Users/${currentUserId()}/Items".toHttpUrlBuilder()
            .addQueryParameter("ParentId", libraryId)
            .addQueryParameter("IncludeItemTypes", "Movie,Episode,Video")
            .addQueryParameter("Recursive", "true")
            .addQueryParameter(
                "Fields",
                "Overview,ProductionYear,OfficialRating,PrimaryImageAspectRatio,CriticRating,Studios,Persons,People,Genres,RunTimeTicks,ProviderIds"
            )
            .addQueryParameter("SortBy", "DateCreated")
            .addQueryParameter("SortOrder", "Descending")
            .build()

        val request = Request.Builder()
            .url(url.toString())
            .header("X-Emby-Token", token)
            .build()

        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error(response.code.toString())
            val result = json.decodeFromString(ItemsResponse.serializer(), response.body!!.string())
            result.Items.orEmpty().map { it.toVideoData(idPrefix = "emby-empty", baseUrl = baseUrl, token = token) }
        }
    }

    override suspend fun getMoviesByPerson(
        config: ServerConfig,
        personName: String,
        personId: String,
    ): List<VideoData> = withContext(Dispatchers.IO) {
        if (personId.isBlank()) return@withContext emptyList()
        ensureSession(config).getOrThrow()
        val url = "$baseUrl/emby/Items".toHttpUrlBuilder()
            .addQueryParameter("PersonIds", personId)
            .addQueryParameter("IncludeItemTypes", "Movie")
            .addQueryParameter("Recursive", "true")
            .addQueryParameter(
                "Fields",
                "Overview,ProductionYear,OfficialRating,CriticRating,Studios,Persons,People,Genres,RunTimeTicks,ProviderIds"
            )
            .addQueryParameter("Limit", "100")
            .addQueryParameter("SortBy", "SortName")
            .build()
        val request = Request.Builder()
            .url(url.toString())
            .header("X-Emby-Token", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList()
            val result = json.decodeFromString(ItemsResponse.serializer(), response.body!!.string())
            result.Items.orEmpty().map { it.toVideoData(idPrefix = "emby|", baseUrl = baseUrl, token = token) }
        }
    }

    private fun currentUserId(): String = userId.ifEmpty { "0" }

    private suspend fun fetchViews(): List<EmbyItem> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/emby/Users/${currentUserId()}/Views")
            .header("X-Emby-Token", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error(response.code.toString())
            val result = json.decodeFromString(ItemsResponse.serializer(), response.body!!.string())
            result.Items.orEmpty()
        }
    }

    private fun String.toHttpUrlBuilder(): HttpUrl.Builder = toHttpUrlOrNull()!!.newBuilder()

    internal fun mapItem(item: EmbyItem): VideoData = item.toVideoData(idPrefix = "emby|", baseUrl = baseUrl, token = token)

    // Reuses the existing session when it belongs to the same server, otherwise logs in again.
    private suspend fun ensureSession(config: ServerConfig): Result<String> {
        if (userId.isNotEmpty() && baseUrl == config.baseUrl.trimEnd(*charArrayOf())) return Result.success(userId)
        return connect(config)
    }
}

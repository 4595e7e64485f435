/*
 * Connects to a Jellyfin server over HTTP and turns its library listings into VideoData for the
 * app. connect posts the username and password to the AuthenticateByName endpoint and keeps the
 * returned access token, the user id and the trimmed base URL. Each listing call first runs
 * ensureSession, which reconnects only when no user id is held or the configured address differs,
 * then sends the token in the X-Emby-Token header. Item JSON is decoded with unknown keys ignored
 * and mapped by the toVideoData extension, which builds poster, stream and person image URLs that
 * carry the token as api_key.
 */
package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.ServerLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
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
    /**
     * Session state shared by every call on this instance; it is filled only by connect and read
     * by the listing methods and ensureSession.
     */
    private var token = ""
    private var baseUrl = ""
    private var userId = ""

    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Clearing token and userId before the request means a failed login leaves userId
            // empty, so the next ensureSession call tries to connect again instead of reusing
            // stale credentials.
            token = ""
            userId = ""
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

                // Any HTTP error, missing body or malformed JSON is thrown here and turned into a
                // failed Result by runCatching.
                val auth = json.decodeFromString<JellyfinAuthResponse>(response.body!!.string())
                token = auth.accessToken
                userId = auth.user?.id ?: ""
                // A response without a user id still counts as a session: "0" is stored, so
                // ensureSession will not reconnect on every call.
                if (userId.isBlank()) userId = "0"
                userId
            }
        }
    }

    /**
     * Lists the top-level views of the current user as ServerLibrary id and name pairs; a null
     * items list gives an empty list.
     */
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

    /**
     * Unlike getLibraryViews this returns a plain list, so session, HTTP and parsing failures
     * reach the caller as exceptions.
     */
    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> = withContext(Dispatchers.IO) {
        ensureSession(config).getOrThrow()
        // Asks for movies, episodes and plain videos anywhere below the library, newest added
        // first, with the extra fields that toVideoData reads.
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

    /**
     * Lists only movies linked to personId; personName is not used in the request.
     */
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

    /**
     * Falls back to "0" so the request path never has an empty user segment.
     */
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

/**
 * Separate Json instance for encoding person lists; unknown keys matter only when decoding.
 */
private val jellyfinPersonJson = Json { ignoreUnknownKeys = true }

fun JellyfinItem.toVideoData(sourceId: String, baseUrl: String, token: String): VideoData {
    val imageUrl = "$baseUrl/emby/Items/$id/Images/Primary?maxWidth=600&api_key=$token"
    val streamUrl = "$baseUrl/Videos/$id/stream?static=true&api_key=$token"

    // persons wins whenever it is non-null, even if empty; people is used only when persons is
    // null.
    val personsSource = persons ?: people
    // Any encoding failure yields "[]", so personsJson always holds a JSON array.
    val personsJson: String = try {
        jellyfinPersonJson.encodeToString(
            ListSerializer(EmbyPersonOut.serializer()),
            personsSource?.mapNotNull { p ->
                val pName = p.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Without an image tag, the person keeps an empty image URL.
                val imgUrl = if (!p.imgTag.isNullOrBlank()) {
                    "$baseUrl/emby/Items/${p.id}/Images/Primary?maxWidth=300&tag=${p.imgTag}&api_key=$token"
                } else ""
                EmbyPersonOut(p.id, pName, p.type, p.role, imgUrl)
            } ?: emptyList()
        )
    } catch (e: Exception) {
        "[]"
    }

    // The source id is the lower-cased server type name, for example "jellyfin" from JELLYFIN.
    return VideoData(
        title               = name,
        poster              = imageUrl,
        videoSrc            = streamUrl,
        videoType           = type,
        year                = year?.toString() ?: "",
        sourceId            = sourceId,
        isServer            = true,
        rating              = "",
        embyCriticRating    = criticRating?.takeIf { it > 0 }?.toInt()?.toString() ?: "",
        overview            = overview ?: "",
        embyGenres          = genres?.filter { it.isNotBlank() }?.joinToString(",") ?: "",
        embyStudios         = studios?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(" / ") ?: "",
        personsJson         = personsJson,
        embyDirectors       = personsSource?.filter { it.type.equals("Director", ignoreCase = true) }?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",") ?: "",
        embyActors          = personsSource?.filter { !it.type.equals("Director", ignoreCase = true) }?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",") ?: "",
        embyRated           = rating ?: "",
        embyDuration        = (runTimeTicks ?: 0L) / 10_000L,
        seriesName          = seriesName ?: "",
        seriesId            = seriesId ?: "",
        seasonIndex         = seasonIndex ?: -1,
        episodeIndex        = episodeIndex ?: -1,
        tmdbId              = providerIdOf(providerIds, "Tmdb")
    )
}

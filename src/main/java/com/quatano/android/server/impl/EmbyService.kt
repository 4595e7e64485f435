/*
 * Logs in to an Emby server, keeps the resulting token, trimmed base URL and user id as mutable
 * fields, and uses them to list library views and items. `connect` posts the credentials and
 * stores the session. Every other public call first goes through `ensureSession`, which reuses
 * that state only while the base URL matches and otherwise logs in again. Item responses are
 * decoded leniently and turned into `VideoData` by `toVideoData`, which builds token-bearing image
 * and stream URLs and flattens people, studios, genres and ratings into strings.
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
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 在 ProviderIds 里不区分大小写地取个 id（无则空串）。 */
fun providerIdOf(providerIds: Map<String, String>?, key: String): String =
    providerIds?.entries?.firstOrNull { it.key.equals(key, true) }?.value?.trim().orEmpty()

/** 把一个 EMBY 条目映射成前端需要的 VideoData。 */
fun EmbyItem.toVideoData(sourceId: String, baseUrl: String, token: String): VideoData {
    // The token travels as api_key in the query, so the URL works on its own without the
    // X-Emby-Token header.
    val posterUrl = "$baseUrl/emby/Items/${id}/Images/Primary?maxWidth=600&api_key=$token"
    val playUrl = "$baseUrl/emby/Videos/${id}/stream?static=true&api_key=$token"
    // EMBY 把人物放在 Persons 字段（部分接口叫 People）。导演靠 Type=Director 区分。
    val people = persons ?: this.people
    // 人物/导演序列化进 starsJson，手动构建稳定结构再编码。
    val starsJson = try {
        // A serialization failure yields "[]" instead of failing the whole mapping. People with a
        // null or blank name are dropped, and a null people list encodes as an empty list.
        Json.encodeToString(
            ListSerializer(EmbyPersonOut.serializer()),
            people?.mapNotNull { p ->
                val nm = p.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // The image URL is built only when the person has an imgTag, otherwise it is "".
                // For example, id "7" with tag "ab" gives
                // .../Items/7/Images/Primary?maxWidth=300&tag=ab&api_key=token.
                val img = if (p.imgTag.isNotBlank())
                    "$baseUrl/emby/Items/${p.id}/Images/Primary?maxWidth=300&tag=${p.imgTag}&api_key=$token" else ""
                EmbyPersonOut(p.id, nm, p.type, p.role, img)
            } ?: emptyList()
        )
    } catch (e: Exception) {
        "[]"
    }
    // 制作公司 / 评分：criticRating 取整，非正数为空串。
    val criticRatingStr = criticRating?.let { if (it > 0) it.toInt().toString() else "" }.orEmpty()
    // Blank studio names are skipped and the rest are joined with " / ", so ["A", "", "B"] becomes
    // "A / B". A null list gives "".
    val studios = this.studios
        ?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }
        ?.joinToString(" / ") ?: ""
    val officialRatingStr = rating.orEmpty()
    // Genres are joined with a bare comma, unlike studios.
    val genresStr = genres?.filter { it.isNotBlank() }?.joinToString(",") ?: ""
    // 导演与其余人物分开。
    val directorStr = people?.filter { it.type.equals("Director", true) }
        ?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",").orEmpty()
    // The Director match ignores case. Everyone else, including people with an empty or other
    // type, counts as an actor.
    val actorsStr = people?.filter { !it.type.equals("Director", true) }
        ?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }?.joinToString(",").orEmpty()
    // RunTimeTicks = ticks（秒 * 10_000_000），转 ms。
    val durationMs = (runTimeTicks ?: 0L) / 10_000
    // 电视剧信息，缺省时季/集为 -1。
    val seriesNameStr = seriesName.orEmpty()
    val seriesIdStr = seriesId.orEmpty()
    // -1 marks a missing index, so 0 stays a real season or episode number.
    val seasonIdx = seasonIndex ?: -1
    val episodeIdx = episodeIndex ?: -1
    // embyDuration is ticks / 10_000. For example, 72_000_000_000 ticks gives 7_200_000 ms, which
    // is two hours.
    return VideoData(
        title = name,
        poster = posterUrl,
        videoSrc = playUrl,
        videoType = type,
        year = year?.toString().orEmpty(),
        overview = overview.orEmpty(),
        personsJson = starsJson,
        embyCriticRating = criticRatingStr,
        embyStudios = studios,
        embyDirectors = directorStr,
        embyActors = actorsStr,
        embyRated = officialRatingStr,
        embyGenres = genresStr,
        embyDuration = durationMs,
        seriesName = seriesNameStr,
        seriesId = seriesIdStr,
        seasonIndex = seasonIdx,
        episodeIndex = episodeIdx,
        tmdbId = providerIdOf(providerIds, "Tmdb"),
        sourceId = sourceId,
        isServer = true
    )
}

/**
 * One instance holds one session at a time. Connecting to another base URL replaces the stored
 * token and user.
 */
class EmbyService(private val http: OkHttpClient) : MediaServerClient {

    override val type: MediaServerType = MediaServerType.EMBY

    /**
     * Response fields not declared in the models are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * An empty userId means there is no session. `ensureSession` keys on it.
     */
    private var token: String = ""
    private var baseUrl: String = ""
    private var userId: String = ""

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        /**
         * Sent only on the login request. Later requests authenticate with X-Emby-Token.
         */
        private const val AUTH_HEADER = "MediaBrowser Client=\"HaoshiPlayer\", " +
            "Device=\"Android\", DeviceId=\"haoshiplayer-android-001\", Version=\"1.0.0\""
    }

    /**
     * Blocking OkHttp calls run on the IO dispatcher. On success the Result holds the user id.
     */
    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Cleared first so that a failed login leaves no session that `ensureSession` would
            // reuse.
            token = ""
            userId = ""
            baseUrl = config.baseUrl.trimEnd('/')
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

            // A non-2xx status raises an exception whose message is the status code, and
            // `runCatching` turns it into a failure.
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
            // `getOrThrow` rethrows a login failure inside `runCatching`, making it this call's
            // failure.
            ensureSession(config).getOrThrow()
            fetchViews().map { ServerLibrary(it.id, it.name) }
        }
    }

    /**
     * Not wrapped in `runCatching`: login, HTTP and decode failures are thrown to the caller.
     */
    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> = withContext(Dispatchers.IO) {
        ensureSession(config).getOrThrow()
        // Recursive listing under the library, newest-added first. Fields asks for the extra data
        // that `toVideoData` reads.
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
            result.items.orEmpty().map { it.toVideoData(sourceId = "emby-empty", baseUrl = baseUrl, token = token) }
        }
    }

    override suspend fun getMoviesByPerson(
        config: ServerConfig,
        personName: String,
        personId: String,
    ): List<VideoData> = withContext(Dispatchers.IO) {
        // A blank id returns before any session or network work.
        if (personId.isBlank()) return@withContext emptyList()
        ensureSession(config).getOrThrow()
        // Queries the global Items endpoint filtered by person, movies only, at most 100, sorted
        // by name.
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
        // Unlike `getMovies`, a non-2xx status here yields an empty list instead of an exception.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList()
            val result = json.decodeFromString(ItemsResponse.serializer(), response.body!!.string())
            result.items.orEmpty().map { it.toVideoData(sourceId = "emby|", baseUrl = baseUrl, token = token) }
        }
    }

    /**
     * Falls back to "0" when no user id is stored.
     */
    private fun currentUserId(): String = userId.ifEmpty { "0" }

    /**
     * Expects a session already set up by the caller, and throws on a non-2xx status.
     */
    private suspend fun fetchViews(): List<EmbyItem> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/emby/Users/${currentUserId()}/Views")
            .header("X-Emby-Token", token)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error(response.code.toString())
            val result = json.decodeFromString(ItemsResponse.serializer(), response.body!!.string())
            result.items.orEmpty()
        }
    }

    /**
     * Throws NullPointerException when the string is not a parseable http(s) URL.
     */
    private fun String.toHttpUrlBuilder(): HttpUrl.Builder = toHttpUrlOrNull()!!.newBuilder()

    /**
     * Uses the current baseUrl and token, so the built URLs are only usable after a successful
     * login.
     */
    internal fun mapItem(item: EmbyItem): VideoData = item.toVideoData(sourceId = "emby|", baseUrl = baseUrl, token = token)

    // Reuses the existing session when it belongs to the same server, otherwise logs in again.
    private suspend fun ensureSession(config: ServerConfig): Result<String> {
        if (userId.isNotEmpty() && baseUrl == config.baseUrl.trimEnd('/')) return Result.success(userId)
        return connect(config)
    }
}

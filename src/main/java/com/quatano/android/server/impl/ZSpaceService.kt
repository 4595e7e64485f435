/*
 * Talks to a ZSpace media server through its Emby-style HTTP API and turns its movie items into
 * VideoData. connect logs in with username and password and stores the trimmed base URL, access
 * token and user id on the instance. The library, movie and person queries first call
 * ensureSession, which reuses that stored state or logs in again, then send the token as the
 * api_key query parameter. Every request runs on Dispatchers.IO, carries the fixed
 * X-Emby-Authorization header, and decodes JSON while ignoring unknown keys. Movie lists pass
 * through toVideoData, which builds token-bearing poster and stream URLs and flattens metadata
 * into display strings.
 */
package com.quatano.android.server.impl

import com.quatano.android.data.model.VideoData
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.ServerLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Maps one decoded item to VideoData, using the session's base URL and token to build URLs; absent
 * metadata becomes an empty string or zero rather than null.
 */
private fun ZSpaceItem.toVideoData(baseUrl: String, token: String): VideoData {
    val posterUrl = "$baseUrl/emby/Items/$id/Images/Primary?maxWidth=400&quality=90&api_key=$token"
    val streamUrl = "$baseUrl/emby/Videos/$id/stream?static=true&api_key=$token"
    // Takes the first media source with a positive size: sizes [null, 0, 1500] give 1500, and no
    // sources at all give 0.
    val fileSize = mediaSources?.firstOrNull { (it.size ?: 0L) > 0L }?.size ?: 0L
    val yearStr = year?.takeIf { it > 0 }?.toString() ?: ""
    val plotStr = overview ?: ""
    // toInt truncates, so a critic rating of 87.9 becomes "87"; null or 0 becomes "".
    val ratingStr = criticRating?.takeIf { it > 0f }?.toInt()?.toString() ?: ""
    // Blank studio names are dropped before joining, so ["A", "", "B"] gives "A / B"; a null list
    // gives "".
    val studioStr = studios?.mapNotNull { it.name?.takeIf { n -> n.isNotBlank() } }
        ?.joinToString(" / ") ?: ""
    val mpaaStr = rating ?: ""
    val genreStr = genres?.filter { it.isNotBlank() }?.joinToString(", ") ?: ""
    // Runtime ticks divided by 10,000 give milliseconds, for example 72,000,000,000 ticks give
    // 7,200,000 ms, which is two hours.
    val durationMs = (runTimeTicks ?: 0L) / 10_000L
    val tmdbStr = providerIdOf(providerIds, "Tmdb")
    return VideoData(
        title = name,
        poster = posterUrl,
        videoSrc = streamUrl,
        size = fileSize,
        isServer = true,
        sourceId = "zspace|",
        videoType = "Movie",
        year = yearStr,
        overview = plotStr,
        embyCriticRating = ratingStr,
        embyStudios = studioStr,
        embyRated = mpaaStr,
        embyGenres = genreStr,
        embyDuration = durationMs,
        tmdbId = tmdbStr,
    )
}

/**
 * 极空间（ZSpace）服务实现，通过 Emby 兼容接口访问
 */
class ZSpaceService(private val http: OkHttpClient) : MediaServerClient {

    override val type = MediaServerType.ZSPACE

    /**
     * Unknown keys are ignored so that server fields missing from the data classes do not make
     * decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * The same fixed client identity is sent on every request, including the login itself.
         */
        private const val ZSPACE_AUTH_HEADER = "MediaBrowser Client=\"HaoshiPlayer\", Device=\"Android\", DeviceId=\"haoshiplayer-android-001\", Version=\"1.0.0\""
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

    // ── 状态 ──
    private var baseUrl: String = ""
    /**
     * Empty until a login succeeds; every later query appends it as api_key.
     */
    private var token: String = ""
    /**
     * Non-empty only after a successful login; ensureSession treats an empty value as "not logged
     * in".
     */
    private var userId: String = ""

    // ═══════════════════════════════════════════════════════════════════
    // 登录 - 用户名密码认证，保存 token 与 userId
    // ═══════════════════════════════════════════════════════════════════

    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Both values are cleared first, so a failed login leaves userId empty and the next
            // ensureSession tries again instead of reusing an older session.
            token = ""
            userId = ""
            // Trimming the trailing slash avoids a double slash before "/emby", and it matches the
            // form that ensureSession compares against.
            baseUrl = config.baseUrl.trimEnd('/')

            val body = json.encodeToString(AuthenticateBody.serializer(),
                AuthenticateBody(config.username, config.password))
            val req = Request.Builder()
                .url("$baseUrl/emby/Users/AuthenticateByName")
                .addHeader("X-Emby-Authorization", ZSPACE_AUTH_HEADER)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(JSON_MEDIA)).build()

            // use closes the response; a non-2xx status throws with the code as its message, which
            // runCatching turns into a failed Result.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("${resp.code}")
                val auth = json.decodeFromString(ZSpaceAuthenticateResponse.serializer(), resp.body!!.string())
                val accessToken = auth.accessToken
                val id = auth.user.id
                // A blank token or user id also counts as a failure, and the cleared state stays
                // as it is.
                if (accessToken.isBlank() || id.isBlank()) error("")
                token = accessToken
                userId = id
                // The user id is the success value that both connect and ensureSession return.
                id
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // test_server - 比较宽松，非 200/401/403 不认为有效
    // ═══════════════════════════════════════════════════════════════════

    suspend fun testConnection(config: ServerConfig): Boolean = withContext(Dispatchers.IO) {
        // Only the given config is read here; the stored session is neither used nor changed, and
        // no login happens.
        val testUrl = config.baseUrl.trimEnd('/')
        val req = Request.Builder()
            .url("$testUrl/emby/System/Info")
            .addHeader("Accept", "application/json")
            .addHeader("X-Emby-Authorization", ZSPACE_AUTH_HEADER)
            .build()
        // Any network or URL exception gives false. A 401 or 403 still counts as true, since the
        // server answered.
        runCatching {
            http.newCall(req).execute().use { resp ->
                resp.code == 200 || resp.code == 401 || resp.code == 403
            }
        }.getOrDefault(false)
    }

    // ═══════════════════════════════════════════════════════════════════
    // 服务器库列表
    // ═══════════════════════════════════════════════════════════════════

    override suspend fun getLibraryViews(config: ServerConfig): Result<List<ServerLibrary>> = withContext(Dispatchers.IO) {
        runCatching {
            // getOrThrow rethrows a login failure inside runCatching, so the caller gets a failed
            // Result rather than an exception.
            ensureSession(config).getOrThrow()
            val url = "$baseUrl/emby/Users/${currentUserId()}/Views?api_key=$token"
            val req = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("X-Emby-Authorization", ZSPACE_AUTH_HEADER)
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("${resp.code}")
                // A missing "Items" array is treated as empty. Entries with a blank id are
                // skipped, and a blank name falls back to the id.
                val items = json.decodeFromString(ItemsResponse.serializer(), resp.body!!.string()).items
                // 跳过没有 id 的条目，名称为空时用 id 代替
                (items ?: emptyList()).mapNotNull { item ->
                    item.id.ifBlank { null }?.let { id ->
                        ServerLibrary(id, item.name.ifBlank { id })
                    }
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 电影列表
    // ═══════════════════════════════════════════════════════════════════

    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> =
        withContext(Dispatchers.IO) {
            // No runCatching wraps this call, so a login failure, a non-2xx status or a decoding
            // error propagates to the caller as an exception.
            ensureSession(config).getOrThrow()

            // The HttpUrl builder encodes each query value, such as libraryId. The `!!` throws
            // when baseUrl does not parse as an http or https URL.
            val url = "$baseUrl/emby/Users/${currentUserId()}/Items".toHttpUrlOrNull()!!
                .newBuilder()
                .addQueryParameter("ParentId", libraryId)
                .addQueryParameter("Recursive", "true")
                .addQueryParameter("IncludeItemTypes", "Movie")
                .addQueryParameter("Fields",
                    "Overview,Genres,CommunityRating,OfficialRating,RunTimeTicks,ProductionYear,Persons,People,MediaSources,Path,Taglines,OriginalTitle,CriticRating,Studios,ProviderIds")
                .addQueryParameter("SortBy", "SortName")
                .addQueryParameter("api_key", token)
                .build().toString()
            val req = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("X-Emby-Authorization", ZSPACE_AUTH_HEADER)
                .build()

            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("${resp.code}")
                val items = json.decodeFromString(ZSpaceItemsResponse.serializer(), resp.body!!.string()).items
                (items ?: emptyList()).map { it.toVideoData(baseUrl, token) }
            }
        }

    // ═══════════════════════════════════════════════════════════════════
    // 演职人员过滤
    // ═══════════════════════════════════════════════════════════════════

    override suspend fun getMoviesByPerson(
        config: ServerConfig, personName: String, personId: String
    ): List<VideoData> = withContext(Dispatchers.IO) {
        // A blank person id returns an empty list before any login or request.
        if (personId.isBlank()) return@withContext emptyList()
        ensureSession(config).getOrThrow()

        // This searches the non-user-scoped Items endpoint by person id, sorted by name and capped
        // at 100 movies by Limit.
        val url = "$baseUrl/emby/Items".toHttpUrlOrNull()!!
            .newBuilder()
            .addQueryParameter("PersonIds", personId)
            .addQueryParameter("Recursive", "true")
            .addQueryParameter("IncludeItemTypes", "Movie")
            .addQueryParameter("Fields",
                "Overview,Genres,CommunityRating,OfficialRating,RunTimeTicks,ProductionYear,Persons,People,MediaSources,Path,Taglines,OriginalTitle,CriticRating,Studios,ProviderIds")
            .addQueryParameter("Limit", "100")
            .addQueryParameter("SortBy", "SortName")
            .addQueryParameter("api_key", token)
            .build().toString()
        val req = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("X-Emby-Authorization", ZSPACE_AUTH_HEADER)
            .build()

        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Unlike getMovies, a non-2xx status gives an empty list here instead of throwing.
                emptyList()
            } else {
                val items = json.decodeFromString(ZSpaceItemsResponse.serializer(), resp.body!!.string()).items
                (items ?: emptyList()).map { it.toVideoData(baseUrl, token) }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 内部方法
    // ═══════════════════════════════════════════════════════════════════

    // userId 为空时用 "0" 代替
    private fun currentUserId(): String = userId.ifEmpty { "0" }

    // 已登录且服务器地址未变时复用当前会话，否则重新登录
    private suspend fun ensureSession(config: ServerConfig): Result<String> {
        // The session is reused only when a user id is stored and the trimmed base URL is
        // unchanged; otherwise connect clears the state and logs in again.
        if (userId.isNotEmpty() && baseUrl == config.baseUrl.trimEnd('/')) {
            return Result.success(userId)
        }
        return connect(config)
    }

    private fun itemsById(id: String): String = id
}

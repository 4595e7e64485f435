/*
 * Talks to a media server over HTTP with JSON envelopes: it logs in with a username and hashed
 * password to get a token, then lists libraries, play items, item details, people and a person's
 * titles. The token and base URL are mutable fields that every call shares. ensureSession reuses
 * them while the configured URL is unchanged and otherwise calls connect. requestWithAuthRetry
 * clears and renews the token once when a request gets a 401. Every response body goes through
 * parseEnvelope, where a code other than 0 means failure, and every request carries an authx
 * header from FeiNiuAuth built from the path and any body or query bytes.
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FeiNiuService(private val http: OkHttpClient) : MediaServerClient {
    override val type = MediaServerType.FEINIU
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Empty means no session. connect sets it and requestWithAuthRetry clears it on a 401, so
     * ensureSession treats an empty token as needing a login.
     */
    private var token = ""
    /**
     * Holds the configured URL with trailing slashes removed, so a URL ending in "/" or "//" loses
     * them. Every request URL appends a path that starts with a slash.
     */
    private var baseUrl = ""
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * The base URL is stored before the request, so it stays set even when login fails. The same
     * serialized body bytes are signed by buildAuthx and sent, so the signature covers exactly
     * what the server receives. Any exception becomes a failed Result.
     */
    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            baseUrl = config.baseUrl.trimEnd('/')
            val body = json.encodeToString(
                LoginBody.serializer(),
                LoginBody(config.username, sha256Hex(config.password), APP_NAME)
            ).toByteArray(Charsets.UTF_8)
            http.newCall(
                Request.Builder().url("$baseUrl/v/api/v2/user/loginByPassword")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", APP_NAME)
                    .addHeader("authx", FeiNiuAuth.buildAuthx("/v/api/v2/user/loginByPassword", body))
                    .post(body.toRequestBody(jsonMedia)).build()
            ).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Fails with the bare HTTP code only when the status is not successful and the
                // body is blank. A failed status with a body still goes on to envelope parsing.
                if (!resp.isSuccessful && text.isBlank() && resp.code != 200) error("${resp.code}")
                // Text that cannot be parsed gives null and is reported like a nonzero code, using
                // the envelope message when there is one.
                val env = runCatching { parseEnvelope(text) }.getOrNull()
                if (env == null || env.code != 0) error(env?.msg?.ifBlank { "" }.orEmpty())
                // The token comes from the token field of the data object, and an empty result
                // counts as a failed login.
                token = (env.data as? JsonObject).strOf("token")
                if (token.isEmpty()) error("")
                token
            }
        }
    }

    /**
     * Data may be a bare array, or an object holding it under list or else library. Any other
     * shape gives an empty list, and elements that are not objects are dropped.
     */
    override suspend fun getLibraryViews(config: ServerConfig): Result<List<ServerLibrary>> =
        withContext(Dispatchers.IO) {
            runCatching {
                ensureSession(config).getOrThrow()
                requestWithAuthRetry(config) { token ->
                    Request.Builder().url(baseUrl + "/v/api/v1/mediadb/list")
                        .addHeader("Authorization", token)
                        .addHeader("User-Agent", APP_NAME)
                        .addHeader("authx", FeiNiuAuth.buildAuthx("/v/api/v1/mediadb/list"))
                        .get().build()
                }.use { resp ->
                    if (!resp.isSuccessful) error("${resp.code}")
                    // A missing body throws here, and runCatching turns that into a failed Result.
                    val env = parseEnvelope(resp.body!!.string())
                    if (env.code != 0) error(env.msg.ifBlank { "" })
                    val arr = when (val data = env.data) {
                        is JsonArray -> data
                        is JsonObject -> (data["list"] ?: data["library"]) as? JsonArray ?: JsonArray(emptyList())
                        else -> JsonArray(emptyList())
                    }
                    arr.mapNotNull { (it as? JsonObject)?.let { o ->
                        ServerLibrary(o.strOf("guid"), o.strOf("name"))
                    } }
                }
            }
        }

    /**
     * Unlike getLibraryViews, failures here are thrown rather than wrapped in a Result. A blank
     * libraryId requests the whole play list with no query. Only the query string is signed by
     * buildAuthx, so an empty query signs empty bytes.
     */
    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> =
        withContext(Dispatchers.IO) {
            ensureSession(config).getOrThrow()
            val params = if (libraryId.isNotBlank()) "ancestor_guid=$libraryId" else ""
            val url = if (params.isNotBlank()) "$baseUrl/v/api/v1/play/list?$params"
            else "$baseUrl/v/api/v1/play/list"
            val list = requestWithAuthRetry(config) { token ->
                Request.Builder().url(url)
                    .addHeader("Authorization", token)
                    .addHeader("User-Agent", APP_NAME)
                    .addHeader("authx", FeiNiuAuth.buildAuthx("/v/api/v1/play/list", params.toByteArray(Charsets.UTF_8)))
                    .get().build()
            }.use { resp ->
                if (!resp.isSuccessful) error("${resp.code}")
                val env = parseEnvelope(resp.body!!.string())
                if (env.code != 0) error(env.msg.ifBlank { "" })
                // Play items come from a bare array or from data.play_list.
                val arr = when (val data = env.data) {
                    is JsonArray -> data
                    is JsonObject -> data["play_list"] as? JsonArray ?: JsonArray(emptyList())
                    else -> JsonArray(emptyList())
                }
                arr.mapNotNull { (it as? JsonObject)?.let { o -> FeiNiuPlayItem.fromJson(o) } }
            }
            val sourceId = type.name.lowercase()
            // Each item costs two more requests, detail and then people, made one after another. A
            // failure in either leaves detail null or people as "[]" instead of dropping the item.
            list.map { item ->
                val detail = runCatching { fetchItemDetail(config, item.guid) }.getOrNull()
                val persons = runCatching { fetchPersonsJson(config, item.guid) }.getOrDefault("[]")
                item.toVideoData(sourceId, host = baseUrl, detail = detail, personsJson = persons)
            }
        }

    /**
     * Returns null for a blank guid, a failed status, a nonzero code or data that is not an
     * object.
     */
    private suspend fun fetchItemDetail(config: ServerConfig, guid: String): JsonObject? {
        if (guid.isBlank()) return null
        val path = "/v/api/v1/item/$guid"
        return requestWithAuthRetry(config) { t ->
            Request.Builder().url("$baseUrl$path")
                .addHeader("Authorization", t)
                .addHeader("User-Agent", APP_NAME)
                .addHeader("authx", FeiNiuAuth.buildAuthx(path)).get().build()
        }.use { r ->
            if (!r.isSuccessful) null
            else parseEnvelope(r.body!!.string()).let { env -> if (env.code != 0) null else env.data as? JsonObject }
        }
    }

    /**
     * Posts an empty JSON object, signed with those same bytes, and returns the people as a JSON
     * array string. Every failure path returns "[]", so the caller always gets an array.
     */
    private suspend fun fetchPersonsJson(config: ServerConfig, guid: String): String {
        if (guid.isBlank()) return "[]"
        val path = "/v/api/v1/person/list/$guid"
        val bodyBytes = "{}".toByteArray(Charsets.UTF_8)
        return requestWithAuthRetry(config) { t ->
            Request.Builder().url("$baseUrl$path")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", t)
                .addHeader("User-Agent", APP_NAME)
                .addHeader("authx", FeiNiuAuth.buildAuthx(path, bodyBytes))
                .post(bodyBytes.toRequestBody(jsonMedia)).build()
        }.use { r ->
            if (!r.isSuccessful) return@use "[]"
            val env = parseEnvelope(r.body!!.string()); if (env.code != 0) return@use "[]"
            val arr = when (val d = env.data) { is JsonArray -> d; is JsonObject -> d["list"] as? JsonArray ?: JsonArray(emptyList()); else -> JsonArray(emptyList()) }
            val people = arr.mapNotNull { el -> val o = el as? JsonObject ?: return@mapNotNull null
                val n = o.strOf("name"); if (n.isNullOrBlank()) null else {
                    val job = o.strOf("job")
                    // A blank job or "Director" in any case is typed Director, and any other job
                    // is Actor: "director" and "" give Director, while "Writer" gives Actor.
                    // postImageUrl turns the profile path into an image URL against the base URL.
                    FeiNiuPersonOut(
                        id = o.strOf("person_guid"), name = n,
                        type = if (job != "" && !job.equals("Director", true)) "Actor" else "Director",
                        role = o.strOf("role"), imgTag = postImageUrl(baseUrl, o.strOf("profile_path"))
                    )
                } }
            if (people.isNotEmpty()) json.encodeToString(ListSerializer(FeiNiuPersonOut.serializer()), people) else "[]"
        }
    }

    override suspend fun getMoviesByPerson(config: ServerConfig, personName: String, personId: String): List<VideoData> =
        withContext(Dispatchers.IO) {
            ensureSession(config).getOrThrow()
            // A blank id returns before any request. A failed status or a nonzero code below also
            // leaves the whole block with an empty list, and elements that fail to decode are
            // dropped.
            if (personId.isBlank()) return@withContext emptyList()
            val bodyBytes = json.encodeToString(PersonListBody.serializer(), PersonListBody(personId)).toByteArray(Charsets.UTF_8)
            val items = requestWithAuthRetry(config) { token ->
                Request.Builder().url("$baseUrl/v/api/v1/person/item/list")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", token).addHeader("User-Agent", APP_NAME)
                    .addHeader("authx", FeiNiuAuth.buildAuthx("/v/api/v1/person/item/list", bodyBytes))
                    .post(bodyBytes.toRequestBody(jsonMedia)).build()
            }.use { r -> if (!r.isSuccessful) return@withContext emptyList()
                val env = parseEnvelope(r.body!!.string()); if (env.code != 0) return@withContext emptyList()
                when (val d = env.data) { is JsonArray -> d; is JsonObject -> d["list"] as? JsonArray ?: JsonArray(emptyList()); else -> JsonArray(emptyList()) }
                    .mapNotNull { el -> runCatching { json.decodeFromJsonElement(FeiNiuPersonItem.serializer(), el) }.getOrNull() }
            }
            val sourceId = type.name.lowercase()
            // Items with a blank title or guid are skipped, and so are items whose stream lookup
            // finds no media guid. Each item that passes the first check costs one stream request.
            items.mapNotNull { item ->
                if (item.title.isBlank() || item.guid.isBlank()) null else {
                    val mediaGuid = lookupMediaGuid(item.guid)
                    // The year is the first four characters of the release date when it has at
                    // least four, so "2019-05-01" gives "2019". A blank or shorter release date
                    // falls back to item.year.
                    if (mediaGuid.isBlank()) null else item.toVideoData(
                        sourceId, host = baseUrl, mediaGuid = mediaGuid,
                        year = item.releaseDate.ifBlank { item.year }.let { if (it.length >= 4) it.substring(0, 4) else item.year }
                    )
                }
            }
        }

    /**
     * Returns the first non-blank guid in data.files, or in data when data is a bare array. It
     * sends the current token directly rather than through requestWithAuthRetry, so a 401 gives ""
     * like any other failure or exception.
     */
    private suspend fun lookupMediaGuid(itemGuid: String): String = withContext(Dispatchers.IO) {
        runCatching {
            val path = "/v/api/v1/stream/list/$itemGuid"
            http.newCall(
                Request.Builder().url("$baseUrl$path").addHeader("Authorization", token)
                    .addHeader("User-Agent", APP_NAME).addHeader("authx", FeiNiuAuth.buildAuthx(path)).get().build()
            ).execute().use { r -> if (!r.isSuccessful) return@use ""
                val env = runCatching { parseEnvelope(r.body!!.string()) }.getOrNull(); if (env == null || env.code != 0) return@use ""
                val arr = when (val d = env.data) { is JsonArray -> d; is JsonObject -> d["files"] as? JsonArray ?: JsonArray(emptyList()); else -> JsonArray(emptyList()) }
                for (el in arr) { val o = el as? JsonObject ?: continue; val g = o.strOf("guid"); if (!g.isNullOrBlank()) return@use g }
                ""
            }
        }.getOrDefault("")
    }

    // On a 401 the session is renewed once and the request is sent again with the new token.
    private suspend fun requestWithAuthRetry(
        config: ServerConfig,
        buildRequest: (String) -> Request
    ): okhttp3.Response = withContext(Dispatchers.IO) {
        // buildRequest reads the token each time it is called, so the second call picks up the
        // renewed one.
        val first = http.newCall(buildRequest(token)).execute()
        if (first.code != 401) return@withContext first
        // The first response is closed before the retry to release it. Any other response,
        // including errors, is returned open, and each caller closes it with use.
        first.close()
        // Clearing the token makes ensureSession call connect instead of reusing the rejected
        // token, and a failed login throws out of this method.
        token = ""
        ensureSession(config).getOrThrow()
        // This response is returned whatever its code, so a second 401 reaches the caller.
        http.newCall(buildRequest(token)).execute()
    }

    /**
     * Returns null when login fails or the token is blank.
     */
    suspend fun ensureAuthToken(config: ServerConfig): String? {
        ensureSession(config).getOrElse { return null }
        return token.takeIf { it.isNotBlank() }
    }

    private suspend fun ensureSession(config: ServerConfig): Result<String> {
        // The current session is reused only when a token exists and the base URL, trimmed the
        // same way as in connect, is unchanged. A different server URL forces a fresh login.
        if (token.isNotEmpty() && baseUrl == config.baseUrl.trimEnd('/')) return Result.success(token)
        return connect(config)
    }

    private fun sha256Hex(input: String): String = FeiNiuAuth.sha256Hex(input)

    /**
     * Text that is not a JSON object throws. A missing or non-integer code becomes -1 and so
     * counts as failure. msg falls back to message and then to "", and data is kept as a raw
     * element that may be null.
     */
    private fun parseEnvelope(text: String): FeiNiuResp {
        val obj = json.parseToJsonElement(text) as? JsonObject ?: error("")
        val code = (obj["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val msg = ((obj["msg"] ?: obj["message"]) as? JsonPrimitive)?.content ?: ""
        return FeiNiuResp(code, msg, obj["data"])
    }

    companion object {
        /**
         * Sent as the User-Agent header on every request and as the app name in the login body.
         */
        private const val APP_NAME = "trimemedia-web"
    }
}

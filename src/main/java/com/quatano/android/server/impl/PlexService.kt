/*
 * Talks to Plex: it gets an account token through the plex.tv PIN login, finds servers by UDP
 * broadcast on the LAN and through the account's plex.tv resources, and reads a server's libraries
 * into VideoData. The login order is createOAuthPin, then buildOAuthUrl with its code, then
 * pollOAuthPin until the returned pin is authed. connect takes the token from config.apiKey,
 * checks it against the server's /identity and stores it in the shared token and serverId fields.
 * getLibraryViews and getMovies call connect first when no token is held, while getMoviesByPerson
 * returns an empty list instead. Server replies are read by a small XML tree builder (parseXml,
 * flatten, firstByTag).
 */
package com.quatano.android.server.impl

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.quatano.android.data.model.VideoData
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.server.MediaServerClient
import com.quatano.android.server.MediaServerType
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.ServerLibrary
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plex 服务实现。
 *
 * 认证走 plex.tv PIN OAuth：[createOAuthPin] 创建 PIN，[buildOAuthUrl] 拼授权页，[pollOAuthPin] 轮询直到
 * 拿到 authToken。访问媒体服务器的 URL 均在查询参数中附带 X-Plex-Token。
 */
class PlexService(private val http: OkHttpClient) : MediaServerClient {
    override val type = MediaServerType.PLEX
    private val jsonBody = "application/json; charset=utf-8".toMediaType()

    /**
     * Appended to the server URLs built here by withToken; stays empty until connect sets it, and
     * the library methods check for empty to decide whether to connect first.
     */
    private var token = ""
    /** 服务器的 machineIdentifier。 */
    private var serverId = "0"

    /** Plex 登录 PIN（OAuth）：[authToken] 非空表示用户已完成授权。 */
    data class OAuthPin(val pinId: String = "", val code: String = "", val authToken: String = "") {
        /** Plex 已把 authToken 写入此 pin。 */
        val authed: Boolean get() = authToken.isNotEmpty()
    }

    /** ① 创建 PIN，返回 pinId 与给用户的 code。 */
    suspend fun createOAuthPin(): OAuthPin? = withContext(Dispatchers.IO) {
        // Any exception from building or running the request is logged by onFailure and becomes
        // null, so callers see either a pin or null.
        runCatching {
            // strong=true 请求长码。
            val request = Request.Builder()
                .url("https://plex.tv/api/v2/pins?strong=true")
                .addHeader("Accept", "application/json")
                .addHeader("X-Plex-Client-Identifier", PLEX_CLIENT_ID)
                .addHeader("X-Plex-Product", PLEX_PRODUCT)
                .addHeader("X-Plex-Version", "1.0")
                .addHeader("X-Plex-Device", PLEX_DEVICE)
                .addHeader("X-Plex-Platform", "Android")
                .addHeader("X-Plex-Device-Name", "AvPlayer")
                .post("".toRequestBody(null))
                .build()
            // use closes the response on every path, including the early null returns below.
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // 只接受 200/201 且响应非空；其余视为失败。
                if (resp.code != 200 && resp.code != 201 || text.isBlank()) {
                    Log.e(TAG, "createPin failed: http=${resp.code} body=${text.take(200)}")
                    return@use null
                }
                // Malformed JSON gives null instead of throwing, so it is logged apart from the
                // HTTP failure above.
                val root = runCatching { JSONObject(text) }.getOrNull()
                if (root == null) { Log.e(TAG, "createPin bad json: ${text.take(200)}"); return@use null }
                val pinId = root.optString("id")
                val code = root.optString("code")
                // Both values are required: id addresses the pin when polling, and code goes into
                // the authorization page URL.
                if (pinId.isEmpty() || code.isEmpty()) {
                    Log.e(TAG, "createPin missing id/code: ${text.take(200)}")
                    return@use null
                }
                Log.i(TAG, "createPin ok: pinId=$pinId")
                // authToken keeps its default here, so authed is false on a newly created pin.
                OAuthPin(pinId = pinId, code = code)
            }
        }.onFailure { Log.e(TAG, "createPin exception", it) }.getOrNull()
    }

    /** 拼授权页 URL：用户在 plex.tv 上完成登录。 */
    fun buildOAuthUrl(code: String): String = "https://app.plex.tv/auth#?" + listOf(
        "clientID" to PLEX_CLIENT_ID,
        "code" to code,
        "forwardUrl" to "https://app.plex.tv/auth/login",
        "context%5Bdevice%5D%5Bproduct%5D" to PLEX_PRODUCT,
        "context%5Bdevice%5D%5Bversion%5D" to "1.0",
        "context%5Bdevice%5D%5Bplatform%5D" to "Android"
    ).joinToString("&") { (k, v) -> "$k=${v.encodeQuery()}" }

    /**
     * ② 轮询 PIN，authToken 不为空即为登录成功。
     * 非 200 或出错时返回 null。
     */
    suspend fun pollOAuthPin(pinId: String, code: String): OAuthPin? = withContext(Dispatchers.IO) {
        // Null covers a non-200 status, bad JSON and exceptions alike; a non-null result with
        // authed false means the pin was read but holds no token yet.
        runCatching {
            // pinId goes into the path and code into the query, each URL-encoded.
            val request = Request.Builder()
                .url("https://plex.tv/api/v2/pins/${pinId.encodeQuery()}?code=${code.encodeQuery()}")
                .addHeader("Accept", "application/json")
                .addHeader("X-Plex-Client-Identifier", PLEX_CLIENT_ID)
                .addHeader("X-Plex-Product", PLEX_PRODUCT)
                .addHeader("X-Plex-Version", "1.0")
                .addHeader("X-Plex-Device", PLEX_DEVICE)
                .get()
                .build()
            http.newCall(request).execute().use { resp ->
                if (resp.code != 200) {
                    Log.w(TAG, "pollPin http=${resp.code} pinId=$pinId")
                    return@use null
                }
                val text = resp.body?.string() ?: ""
                // The run block returns from use, so bad JSON makes the whole call return null.
                // Below, isNull is checked before optString because optString on a JSON null gives
                // the text "null", which would make authed true. A missing id or code falls back
                // to the values passed in.
                val root = runCatching { JSONObject(text) }.getOrNull()
                    ?: run { Log.e(TAG, "pollPin bad json: ${text.take(200)}"); return@use null }
                // authToken 非空 = 用户已在浏览器完成登录。
                OAuthPin(
                    pinId = root.optString("id", pinId),
                    code = root.optString("code", code),
                    authToken = if (root.isNull("authToken")) "" else root.optString("authToken")
                )
            }
        }.onFailure { Log.e(TAG, "pollPin exception", it) }.getOrNull()
    }

    /** 拿 token 对应的账号名，用于 UI 显示「已登录」。 */
    suspend fun getAccountName(token: String): String? = withContext(Dispatchers.IO) {
        // Null on a non-200 status, an unparsable body, an exception, or when both username and
        // title are empty.
        runCatching {
            val request = Request.Builder()
                .url("https://plex.tv/api/v2/user")
                .addHeader("Accept", "application/json")
                .addHeader("X-Plex-Token", token)
                .addHeader("X-Plex-Client-Identifier", PLEX_CLIENT_ID)
                .addHeader("X-Plex-Product", PLEX_PRODUCT)
                .addHeader("X-Plex-Version", "1.0")
                .addHeader("X-Plex-Device", PLEX_DEVICE)
                .get()
                .build()
            http.newCall(request).execute().use { resp ->
                if (resp.code != 200) return@use null
                val root = runCatching { JSONObject(resp.body?.string() ?: "") }.getOrNull() ?: return@use null
                // username wins, and title is used only when username is empty or missing.
                root.optString("username").ifEmpty { root.optString("title") }.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    // ═══ 局域网/云端发现 Plex 服务器 ════════════════════════════
    //
    // 两路发现：
    //   • LAN GDM：UDP 广播，解析各局域网服务器的回包。
    //   • plex.tv 账号资源：/api/v2/resources，拿到该账号名下服务器及其连接地址。

    /** 一台发现到的 Plex 服务器；host 不带 scheme、无末尾 /。 */
    data class PlexServerCandidate(
        val name: String,
        val host: String,
        val port: Int,
        val https: Boolean,
        val serverId: String,
        val local: Boolean,
    )

    /** 一键发现：LAN GDM + plex.tv 资源（若已登录），按「本地优先」排序去重。 */
    suspend fun discoverServers(token: String?, context: Context? = null): List<PlexServerCandidate> =
        withContext(Dispatchers.IO) {
            val found = mutableListOf<PlexServerCandidate>()
            /**
             * The LAN search needs a Context; without one only the plex.tv lookup can add
             * candidates.
             */
            if (context != null) {
                // Each source is wrapped on its own, so a LAN failure still lets the account
                // lookup run, and the reverse.
                runCatching { found += discoverLanGdm(context) }
                    .onFailure { Log.w(TAG, "lanGdm failed: ${it.message}") }
            }
            if (!token.isNullOrBlank()) {
                runCatching { found += discoverViaResources(token) }
                    .onFailure { Log.w(TAG, "resources failed: ${it.message}") }
            }
            found.distinctBy { "${it.host.lowercase()}:${it.port}" }
                .sortedWith(compareByDescending<PlexServerCandidate> { it.local }
                    .thenBy { !it.host.all { c -> c.isDigit() || c == '.' } }) // IP 优先于主机名
        }

    /** 局域网 GDM 发现：广播 M-SEARCH，收集各服务器回包直到超时无新包。 */
    private suspend fun discoverLanGdm(context: Context): List<PlexServerCandidate> = withContext(Dispatchers.IO) {
        // The lock is optional: if the Wi-Fi service is missing or anything fails, runCatching
        // gives null and the search runs without it. With reference counting off, the single
        // release in finally frees it.
        val out = mutableListOf<PlexServerCandidate>()
        // 部分设备需持有组播锁才能收到广播回包。
        val lock = runCatching {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock(TAG)?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        try {
            runCatching {
                // use closes the socket when the loop ends or an error escapes.
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    // Each receive waits at most 2000 ms, and only a timeout ends the loop, so
                    // collection goes on until two seconds pass with no reply.
                    socket.soTimeout = 2000
                    val payload = "M-SEARCH * HTTP/1.0\r\n\r\n".toByteArray()
                    // The broadcast address passes through HostOverrides.host before it is
                    // resolved, and the probe is sent to port 32414.
                    socket.send(DatagramPacket(payload, payload.size,
                        InetAddress.getByName(HostOverrides.host("255.255.255.255")), 32414))
                    // One 4096-byte buffer is reused for every reply; only packet.length bytes are
                    // read, and a longer datagram is cut to the buffer size.
                    val buf = ByteArray(4096)
                    while (true) {
                        val packet = DatagramPacket(buf, buf.size)
                        try {
                            socket.receive(packet)
                        } catch (e: SocketTimeoutException) {
                            break
                        }
                        // The prepended Host line carries the sender's IP, so header-style replies
                        // always give parseGdmHeaders a host; a Host line in the reply itself
                        // comes later and wins in toMap. For XML replies parseGdm drops this
                        // prefix with everything else before the first '<'.
                        parseGdm("Host: ${packet.address.hostAddress}\r\n" + String(packet.data, 0, packet.length), out)
                    }
                }
            }.onFailure { Log.w(TAG, "gdm error: ${it.message}") }
        } finally {
            // Release errors are ignored so they cannot hide the collected results.
            runCatching { lock?.release() }
        }
        out
    }

    /**
     * Adds one local candidate for each Server element in an XML reply, and hands text with no '<'
     * to parseGdmHeaders. host falls back to address, name to product, and port to 32400 when it
     * is missing, zero or not a number; port="0" gives 32400.
     */
    private fun parseGdm(text: String, out: MutableList<PlexServerCandidate>) {
        // 从第一个 '<' 起按 XML 解析 <Server .../>。
        val xml = run {
            // Everything before the first '<' is skipped. A reply with no '<' is read as header lines.
            val i = text.indexOf('<'); if (i < 0) { parseGdmHeaders(text, out); return }; text.substring(i)
        }
        // flatten walks every node depth-first, so Server elements nested at any depth are found.
        val servers = parseXml(xml).flatMap { node ->
            buildList { flatten(node, this) }
        }.filter { it.name == "Server" }
        for (s in servers) {
            val host = s.attrString("host").ifBlank { s.attrString("address") }
            // A Server with neither host nor address cannot be reached and is skipped.
            if (host.isEmpty()) continue
            out.add(PlexServerCandidate(
                name = s.attrString("name").ifBlank { s.attrString("product") },
                host = host,
                port = s.attrString("port").toIntOrNull()?.takeIf { it > 0 } ?: 32400,
                https = s.attrString("protocol").equals("https", true),
                serverId = s.attrString("machineIdentifier"),
                local = true,
            ))
        }
    }

    private fun parseGdmHeaders(text: String, out: MutableList<PlexServerCandidate>) {
        val h = text.lines().mapNotNull { l ->
            l.indexOf(':').takeIf { it > 0 }?.let { l.substring(0, it).trim().lowercase() to l.substring(it + 1).trim() }
        }.toMap()
        val host = h["host"].orEmpty(); if (host.isEmpty()) return
        out.add(PlexServerCandidate(
            name = h["name"].orEmpty(),
            host = host,
            port = h["port"]?.toIntOrNull()?.takeIf { it > 0 } ?: 32400,
            https = false,
            serverId = h["resource-identifier"].orEmpty(),
            local = true,
        ))
    }

    /**
     * There is no runCatching here, so network exceptions reach discoverServers, which logs them.
     */
    private suspend fun discoverViaResources(token: String): List<PlexServerCandidate> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://plex.tv/api/v2/resources?includeHttps=1&includeRelay=1&includeIPv6=0")
                .addHeader("Accept", "application/json")
                .addHeader("X-Plex-Token", token)
                .addHeader("X-Plex-Client-Identifier", PLEX_CLIENT_ID)
                .addHeader("X-Plex-Product", PLEX_PRODUCT)
                .addHeader("X-Plex-Version", "1.0")
                .addHeader("X-Plex-Device", PLEX_DEVICE)
                .get().build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (resp.code != 200) {
                    Log.w(TAG, "resources http=${resp.code}")
                    return@use emptyList()
                }
                val out = mutableListOf<PlexServerCandidate>()
                parseResourcesJson(text, out)
                // The XML pass runs only when JSON gave no candidates, which also happens for JSON
                // devices that have no addresses.
                if (out.isEmpty()) parseResourcesXml(text, out) // JSON 解析不到时退回 XML
                out
            }
        }

    /** 解析 plex.tv JSON 资源：MediaContainer.Device[] 或顶层数组 → connections[]。 */
    private fun parseResourcesJson(body: String, out: MutableList<PlexServerCandidate>) {
        val root = runCatching { JSONObject(body) }.getOrNull()
        // The body may be a JSON object or a bare array; if it is neither, out is left unchanged.
        val devices = if (root == null) {
            runCatching { JSONArray(body) }.getOrNull() ?: return
        } else {
            // Device may be a single object or an array; a single object is wrapped in a
            // one-element array, and any other type ends parsing.
            root.optJSONObject("MediaContainer")?.opt("Device")
                ?.let { it as? JSONArray ?: if (it is JSONObject) JSONArray().put(it) else null } ?: return
        }
        for (i in 0 until devices.length()) {
            val d = devices.optJSONObject(i) ?: continue
            val deviceName = d.optString("name")
            val machineId = d.optString("clientIdentifier")
            val conns = d.optJSONArray("connections")
            // Records whether any connection of this device produced a candidate, which decides
            // whether the host fallback below is used.
            var added = false
            if (conns != null) for (j in 0 until conns.length()) {
                val c = conns.optJSONObject(j) ?: continue
                val addr = c.optString("address"); if (addr.isEmpty()) continue
                // A missing, zero or negative port becomes 32400, and local comes from the
                // connection's own flag, defaulting to false.
                out.add(PlexServerCandidate(deviceName, addr,
                    c.optInt("port", 0).takeIf { it > 0 } ?: 32400,
                    c.optString("protocol").equals("https", true),
                    machineId, c.optBoolean("local", false)))
                added = true
            }
            // A device with no usable connection falls back to its host or Host field, and that
            // entry is marked as non-local and plain HTTP.
            if (!added) d.optString("host").ifBlank { d.optString("Host") }.let { h ->
                if (h.isNotEmpty()) out.add(PlexServerCandidate(deviceName, h,
                    d.optInt("port", 0).takeIf { it > 0 } ?: 32400, false, machineId, false))
            }
        }
    }

    /** 解析 plex.tv XML 资源：<Device><Connection>。 */
    private fun parseResourcesXml(body: String, out: MutableList<PlexServerCandidate>) {
        val root = parseXml(body)
        val devices = root.flatMap { n -> buildList { flatten(n, this) } }
            .filter { it.name == "Device" }
        for (d in devices) {
            val deviceName = d.attrString("name")
            val machineId = d.attrString("clientIdentifier")
            // flatten(d) includes d and all its descendants, so Connection elements at any depth
            // under the device are used.
            val conns = buildList { flatten(d, this) }.filter { it.name == "Connection" }
            for (c in conns) {
                val addr = c.attrString("address"); if (addr.isEmpty()) continue
                // local is true only for "1" or a case-insensitive "true"; anything else,
                // including a missing attribute, is false.
                out.add(PlexServerCandidate(deviceName, addr,
                    c.attrString("port").toIntOrNull()?.takeIf { it > 0 } ?: 32400,
                    c.attrString("protocol").equals("https", true),
                    machineId, c.attrString("local").let { v -> v == "1" || v.equals("true", true) }))
            }
        }
    }

    /**
     * 校验服务器地址与 token 可用性。token 为空则无法认证 → 返回错误让用户先扫码登录。
     */
    override suspend fun connect(config: ServerConfig): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // On success the Result holds this trimmed base URL without a trailing slash.
            val base = serverBase(config) ?: error("未配置 Plex 地址（baseUrl）")
            // A non-blank apiKey replaces the stored token; a blank one keeps the token from an
            // earlier connect.
            if (config.apiKey.isNotBlank()) token = config.apiKey.trim()
            if (token.isEmpty()) error("Plex 未登录，请先通过 OAuth 扫码登录")
            // 校验 token（请求服务器 /identity），顺带取 serverId。
            val ident = get("$base/identity".withToken(token))
                ?: error("连接 Plex 失败")
            // Reading the identity reply is best effort: on bad JSON serverId keeps its old value,
            // a missing MediaContainer sets "0", and a missing machineIdentifier sets an empty
            // string.
            runCatching {
                serverId = JSONObject(ident).optJSONObject("MediaContainer")?.optString("machineIdentifier") ?: "0"
            }
            base
        }
    }

    override suspend fun getLibraryViews(config: ServerConfig): Result<List<ServerLibrary>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = serverBase(config) ?: error("未配置 Plex 服务器地址")
                // connect runs only when no token is held yet; getOrThrow rethrows its failure,
                // and it ends up in this method's Result.
                if (token.isEmpty()) connect(config).getOrThrow()
                val xml = get("$base/library/sections".withToken(token)) ?: error("取媒体库失败")
                val out = mutableListOf<ServerLibrary>()
                // Every Directory element anywhere in the reply becomes a library, using its key
                // attribute as the id and its title as the name.
                parseXml(xml).flatMap { n -> buildList { flatten(n, this) } }
                    .filter { it.name == "Directory" }
                    .forEach { d -> out.add(ServerLibrary(d.attrString("key"), d.attrString("title"))) }
                out
            }
        }

    override suspend fun getMovies(config: ServerConfig, libraryId: String): List<VideoData> =
        withContext(Dispatchers.IO) {
            val base = serverBase(config)
            // If connect fails, the error is thrown only when no base URL is set; with a base,
            // browsing goes on with whatever token is held.
            if (token.isEmpty()) connect(config).onFailure { if (base.isNullOrBlank()) throw it }
            // "section:3" becomes "3", and an id without the prefix passes through unchanged.
            val sectionId = libraryId.removePrefix("section:")
            val out = mutableListOf<VideoData>()
            // An empty parentKey makes browseRecursive read the section root, and each call starts
            // with a fresh visited set.
            browseRecursive(base.orEmpty(), sectionId, "", 0, out, HashSet())
            out
        }

    /** 按人物拉取 Plex 条目：先用 actor.id 精确筛选，再用 actor 文本兜底。 */
    override suspend fun getMoviesByPerson(
        config: ServerConfig,
        personName: String,
        personId: String
    ): List<VideoData> = withContext(Dispatchers.IO) {
        val base = serverBase(config)
        // Unlike getMovies, this never connects: without a stored token it returns an empty list.
        if (base.isNullOrBlank() || token.isEmpty()) return@withContext emptyList()
        runCatching {
            val id = personId.removePrefix("rating:")
            val sections = getLibraryViews(config).getOrThrow()
            val out = mutableListOf<VideoData>()
            // Keyed by videoSrc, which holds the part id, so a video returned by both the id and
            // the name query is added once.
            val seen = HashSet<String>()
            fun add(xml: String) {
                parseVideos(base, xml).forEach { if (seen.add(it.videoSrc)) out.add(it) }
            }
            sections.forEach { section ->
                val secId = section.id.removePrefix("section:")
                // The id query runs only when personId is non-blank after its "rating:" prefix is
                // removed.
                if (id.isNotBlank()) {
                    val path = "$base/library/sections/$secId/all?type=1&actor.id=${id.encodeQuery()}"
                        .withToken(token)
                    get(path)?.let { add(it) }
                }
                // The name query runs only while out is still empty. If the first section's id
                // query returns two videos, later sections are queried by id only.
                if (personName.isNotBlank() && out.isEmpty()) {
                    val path = "$base/library/sections/$secId/all?type=1&actor=${personName.encodeQuery()}"
                        .withToken(token)
                    get(path)?.let { add(it) }
                }
            }
            // Any failure, including getLibraryViews failing, gives an empty list through
            // getOrDefault.
            out
        }.getOrDefault(emptyList())
    }

    /**
     * 递归收集分集/电影：库根或 /library/metadata/{key}/children 下的 Video 直接收集，
     * show/season/folder/collection/artist/album 或无 type 的 Directory 继续下钻；visited 记已访问 ratingKey 防循环。
     */
    private suspend fun browseRecursive(
        base: String,
        sectionKey: String,
        parentKey: String,
        depth: Int,
        out: MutableList<VideoData>,
        visited: MutableSet<String>
    ) {
        // Depths 0 through 12 are fetched, so at most 13 levels. A blank base comes from getMovies
        // passing orEmpty of a missing base URL.
        if (depth > 12 || base.isBlank()) return // 上限 12 层
        try {
            // Both paths start with '/', so base must have no trailing slash, which serverBase
            // ensures.
            val path = if (parentKey.isBlank()) {
                "/library/sections/$sectionKey/all".withToken(token)
            } else {
                "/library/metadata/$parentKey/children".withToken(token)
            }
            // A failed request ends only this branch; the siblings at upper levels are still
            // visited.
            val xml = get("$base$path") ?: return
            // Only the direct children of the first MediaContainer are read, so Video elements
            // nested deeper in this reply are not collected here.
            val children = firstByTag(parseXml(xml), "MediaContainer")?.children.orEmpty()
            // MediaContainer 的子节点：Video 直接收集，Directory 按类型递归。
            for (child in children) {
                // The type is lowercased so matching ignores case, and a missing type becomes "",
                // which also counts as browsable.
                val type = child.attrString("type").lowercase()
                when (child.name) {
                    "Video" -> toVideoData(base, child)?.let { out.add(it) }
                    "Directory" -> {
                        val key = child.attrString("ratingKey")
                        if ((type == "show" || type == "season" || type == "folder" || type == "collection"
                                    || type == "artist" || type == "album" || type == "")
                            && key.isNotBlank()) {
                            // visited.add returns false for a ratingKey seen before, so each key
                            // is fetched at most once per getMovies call, and loops end there.
                            if (!visited.add(key)) continue
                            browseRecursive(base, sectionKey, key, depth + 1, out, visited)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 浏览失败时保留已收集的结果
        }
    }

    /** 从一段 Plex 容器 XML 提取所有 Video，经 toVideoData 映射。 */
    private fun parseVideos(base: String, xml: String): List<VideoData> =
        parseXml(xml).flatMap { n -> buildList { flatten(n, this) } }
            .filter { it.name == "Video" }
            .mapNotNull { v -> toVideoData(base, v) }

    /**
     * Returns null when the element has no ratingKey or no Part id, because the play URL is built
     * from the part id.
     */
    private fun toVideoData(base: String, v: PNode): VideoData? {
        val ratingKey = v.attrString("ratingKey")
        if (ratingKey.isBlank()) return null
        // The search is depth-first, so this is the first Part of the first Media element.
        val part = firstByTag(v.children, "Part")
        val partId = part?.attrString("id").orEmpty()
        if (partId.isBlank()) return null
        val playUrl = "$base/library/parts/$partId/file".withToken(token)
        // A missing or non-numeric size becomes 0.
        val size = part?.attrs?.get("size")?.toLongOrNull() ?: 0L

        val thumb = v.attrString("thumb")
        // A relative thumb such as /library/metadata/5/thumb/1 gets base and token added. An
        // absolute URL under this base gets only the token, and one pointing elsewhere is kept as
        // is.
        val cover = when {
            // Absolute thumb URLs get the token appended only when they point at this server.
            thumb.startsWith("http") -> if (thumb.startsWith("$base/")) thumb.withToken(token) else thumb
            thumb.isNotBlank() -> "$base$thumb".withToken(token)
            else -> ""
        }

        // Role → actorList：演员 id 优先取 key 属性中 /library/metadata/{id} 的 id，
        // 取不到再从 thumb 路径中提取，都没有则留空。
        val personsJson = JSONArray().apply {
            // Roles without a tag, or with a blank tag, are skipped.
            v.children.filter { it.name == "Role" }.forEach { r ->
                val name = r.attrs["tag"] ?: return@forEach
                if (name.isBlank()) return@forEach
                val rawThumb = r.attrs["thumb"] ?: ""
                var actorId = r.attrs["key"] ?: ""
                // A key like /library/metadata/123 gives 123. A non-blank key that doesn't match
                // is kept unchanged, and the thumb is tried only when the key is blank.
                REGEX_METADATA.find(actorId)?.let { actorId = it.groupValues[1] }
                if (actorId.isBlank()) {
                    REGEX_METADATA.find(rawThumb)?.let { actorId = it.groupValues[1] }
                }
                // imgTag holds the raw role thumb, without base or token.
                put(JSONObject()
                    .put("id", actorId)
                    .put("name", name)
                    .put("type", "Actor")
                    .put("role", r.attrs["role"] ?: "")
                    .put("imgTag", rawThumb)
                )
            }
        }.toString()

        // title falls back to originalTitle and then to ratingKey. videoType maps episode to
        // EPISODE, clip and trailer to CLIP, and anything else, even a missing type, to MOVIE.
        return VideoData(
            videoSrc = playUrl,
            poster = cover,
            size = size,
            duration = v.attrString("duration").toLongOrNull() ?: 0L,
            embyGenres = v.children.filter { it.name == "Genre" }
                .mapNotNull { it.attrs["tag"] }.joinToString(", "),
            isServer = true,
            title = v.attrString("title").ifBlank { v.attrString("originalTitle") }.ifBlank { ratingKey },
            year = v.attrString("year"),
            rating = v.attrString("rating").ifBlank { v.attrString("audienceRating") },
            overview = v.attrString("summary"),
            embyRated = v.attrString("contentRating"),
            videoType = when (v.attrString("type")) {
                "episode" -> "EPISODE"
                "clip", "trailer" -> "CLIP"
                else -> "MOVIE"
            },
            personsJson = personsJson
        )
    }

    // ════════ 内部工具（URL/HTTP/极简 XML）══════════════════════════════════

    private fun serverBase(config: ServerConfig) = config.baseUrl?.trim()?.trimEnd('/')
        ?.takeIf { it.isNotBlank() }

    /**
     * Returns the body for a 2xx status, or null for any other status, a missing body or any
     * exception. No headers are sent, so auth depends on the token in the URL.
     */
    private suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { if (it.code !in 200..299) null else it.body?.string() }
        }.getOrNull()
    }

    /**
     * "/a" becomes "/a?X-Plex-Token=t" and "/a?type=1" becomes "/a?type=1&X-Plex-Token=t"; the
     * check only looks for any '?' in the string.
     */
    private fun String.withToken(t: String) =
        this + (if (contains('?')) '&' else '?') + "X-Plex-Token=" + t.encodeQuery()
    /**
     * Uses form encoding, so a space becomes '+' rather than %20.
     */
    private fun String.encodeQuery(): String = URLEncoder.encode(this, "UTF-8")

    // ── 极简 XML 解析：只建元素树，够投影字段。
    private class PNode(val name: String, val attrs: Map<String, String>, val children: MutableList<PNode>)

    /**
     * Scans tag by tag and ignores text between tags. It returns the top-level elements, each
     * holding its children.
     */
    private fun parseXml(src: String): List<PNode> {
        val roots = mutableListOf<PNode>()
        val stack = ArrayDeque<PNode>()
        var i = 0
        val n = src.length
        while (i < n) {
            val start = src.indexOf('<', i); if (start < 0) break
            // A '<' without a later '>' ends parsing, and the elements built so far are kept.
            val end = src.indexOf('>', start); if (end < 0) break
            val raw = src.substring(start, end + 1)
            i = end + 1
            // 声明/注释（<?xml ...?>、<!-- -->）跳过；结束标签出栈。
            if (raw.startsWith("<?") || raw.startsWith("<!") || raw.startsWith("</")) {
                // Closing tags are not matched by name: each pops the innermost open element, and
                // popping the last one makes it a root.
                if (raw.startsWith("</") && stack.isNotEmpty()) {
                    val done = stack.removeLast()
                    if (stack.isEmpty()) roots.add(done)
                }
                continue
            }
            val selfClose = raw.endsWith("/>")
            // For <Part id="7"/> the inner text becomes Part id="7", without brackets or slash.
            val inner = raw.substring(1, raw.length - 1).let { if (selfClose) it.substring(0, it.length - 1) else it }
            // A tag that doesn't start with a letter is skipped, and its attributes are ignored.
            val m = Regex("""^\s*([A-Za-z][\w:.-]*)""").find(inner) ?: continue
            val name = m.groupValues[1]
            val attrs = parseAttrs(inner.substring(m.value.length))
            val node = PNode(name, attrs, mutableListOf())
            // The node is attached to its parent before it is pushed, so the tree is complete even
            // if its own close tag never comes.
            if (stack.isNotEmpty()) stack.last().children.add(node)
            if (selfClose) {
                // A self-closing top-level tag is a root at once. Other elements become roots only
                // when their close tag empties the stack, so a top-level element still open at the
                // end is not returned.
                if (stack.isEmpty()) roots.add(node)
            } else stack.addLast(node)
        }
        return roots
    }

    private fun parseAttrs(s: String): Map<String, String> {
        // Without '=' there can be no attributes, so the regex is skipped.
        if (!s.contains('=')) return emptyMap()
        val map = LinkedHashMap<String, String>()
        // Only double-quoted values match, and single-quoted ones are ignored. A repeated name
        // keeps its last value, and every value is entity-decoded.
        Regex("""([\w:.-]+)\s*=\s*"([^"]*)"""").findAll(s).forEach { mr ->
            map[mr.groupValues[1]] = htmlDecode(mr.groupValues[2])
        }
        return map
    }

    /**
     * Entities are decoded left to right. After a replacement the scan resumes one character past
     * it, so the output is never decoded twice: "&amp;lt;" becomes "&lt;", not "<". An unknown
     * entity, or an '&' with no later ';', is left as is.
     */
    private fun htmlDecode(s: String): String {
        var out = s
        var i = out.indexOf('&')
        while (i != -1) {
            // An '&' with no later ';' ends decoding, and the rest is kept as is.
            val j = out.indexOf(';', i)
            if (j == -1) break
            val ent = out.substring(i + 1, j)
            val repl = when {
                ent == "amp" -> "&"
                ent == "lt" -> "<"
                ent == "gt" -> ">"
                ent == "quot" -> "\""
                ent == "apos" -> "'"
                ent.startsWith("#") -> {
                    // Both &#x41; and &#65; give code 65. A bad number gives null, and the entity
                    // is left unchanged.
                    val code = if (ent.length > 1 && (ent[1] == 'x' || ent[1] == 'X'))
                        ent.substring(2).toIntOrNull(16) else ent.substring(1).toIntOrNull()
                    // A code of zero or below is not replaced.
                    if (code != null && code > 0) String(Character.toChars(code)) else null
                }
                else -> null
            }
            if (repl != null) out = out.substring(0, i) + repl + out.substring(j + 1)
            // The search resumes one character past i, so a '&' produced by the replacement is not
            // decoded again.
            i = out.indexOf('&', i + 1)
        }
        return out
    }

    /**
     * Adds the node and then its descendants in pre-order, so the list's first entry is always the
     * node passed in.
     */
    private fun flatten(node: PNode, out: MutableList<PNode>) {
        out.add(node); node.children.forEach { flatten(it, out) }
    }
    /**
     * Searches depth-first and checks each node before its children, so the first match in
     * document order wins.
     */
    private fun firstByTag(list: List<PNode>, tag: String): PNode? {
        for (n in list) {
            if (n.name == tag) return n
            firstByTag(n.children, tag)?.let { return it }
        }
        return null
    }
    /**
     * A missing attribute reads as an empty string, which the callers treat as absent.
     */
    private fun PNode.attrString(key: String) = attrs[key].orEmpty()

    // 登录请求体。
    private data class LoginBody(val login: String, val password: String) {
        fun toJson() = JSONObject().put("login", login).put("password", password).toString()
    }

    companion object {
        /**
         * Sent as the X-Plex-Client-Identifier header on plex.tv requests and as clientID in the
         * authorization URL.
         */
        private const val PLEX_CLIENT_ID = "AvPlayer-android-001"
        private const val PLEX_DEVICE = "TV"
        private const val PLEX_PRODUCT = "AvPlayer"
        /**
         * Also used as the name of the multicast lock.
         */
        private const val TAG = "PlexOAuth"
        /**
         * Captures the path segment after /library/metadata/, up to the next slash.
         */
        private val REGEX_METADATA = Regex("""/library/metadata/([^/]+)""")
    }
}

/*
 * Connects the CloudDriveAdapter contract to the drive's open API. It handles OAuth code exchange
 * and token refresh, looks up the drive id, lists folders page by page, turns a file id into a
 * temporary download URL for Range reads, and scans folders recursively for videos. Each
 * session-facing method parses session.config into a fresh mutable map and snapshots it. The
 * blocking helpers then write new tokens, expiry and drive id into that map, and the session is
 * rotated afterwards only if the map changed. Every JSON POST goes through blockingPostJson, which
 * records lastCode, lastStatus and lastFailure. Calls run in a fixed order: get a valid token,
 * then ensure the drive id, then call the API.
 */
package com.quatano.android.protocol.clouddrive

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * 阿里云盘 CloudDriveAdapter 实现。OkHttp + org.json。
 */
class AliyunDriveService(private val http: OkHttpClient) : CloudDriveAdapter {

    /** 最近一次请求的 HTTP 状态码（用于判断 401）。 */
    @Volatile
    private var lastCode = 0

    override val protocol = "Aliyun"

    /** 用户可见的网盘名称。 */
    override val displayName = "阿里云盘"

    /** 最近一次操作的状态描述。 */
    @Volatile
    override var lastStatus: String = ""
        private set

    /** 最近一次操作失败的归类（无则为 None）。 */
    @Volatile
    override var lastFailure: CloudDriveFailure = CloudDriveFailure.None
        private set

    /**
     * 按扩展名判断是否为视频文件。
     */
    override fun isVideoFile(name: String): Boolean =
        name.lowercase(Locale.ROOT).let { lc -> CLOUD_VIDEO_EXTENSIONS.any { lc.endsWith(it) } }

    /** POST JSON（来自 org.json 的 body），返回响应对象；失败返回 null。Bearer 为空则不带 Authorization。 */
    private fun blockingPostJson(url: String, body: JSONObject?, token: String): JSONObject? {
        // Resetting to 0 means an exception before any response leaves no stale 401 behind.
        // Otherwise requestApiBlocking could refresh and retry after a failure that was not an
        // auth error.
        lastCode = 0
        val builder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
        // The token endpoints pass "" here, so token exchange and refresh are sent without an
        // Authorization header.
        if (token.isNotEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
        // A null body becomes "{}", so a call such as getDriveInfo still POSTs a valid JSON body.
        val reqBody = (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType())
        builder.post(reqBody)
        return try {
            http.newCall(builder.build()).execute().use { resp ->
                lastCode = resp.code
                // The body is read once as a string, trimmed, and stripped of a leading BOM before
                // any JSON parsing, because org.json would reject the BOM character.
                val payload = (resp.body?.string()?.trim() ?: "").let {
                    // 去掉开头的 UTF-8 BOM。
                    if (it.isNotEmpty() && it[0].code == 0xFEFF) it.substring(1) else it
                }
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // is classified through failureFromHttp and yields null.
                if (resp.code != 200) {
                    // If the error body is not JSON, the detail stays empty and lastStatus is just
                    // "HTTP <code>", e.g. "HTTP 502".
                    val detail = try {
                        jsonVal(JSONObject(payload), "code", "message")
                    } catch (e: JSONException) {
                        ""
                    }
                    // 按 HTTP 状态码归类失败类型。
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "HTTP ${resp.code}" + if (detail.isNotEmpty()) " $detail" else ""
                    // This returns from the use lambda, not the function, so the try expression
                    // evaluates to null and the response is still closed.
                    return@use null
                }
                try {
                    // Success clears lastFailure but leaves lastStatus as it was, so callers set
                    // their own status message afterwards.
                    JSONObject(payload).also { lastFailure = CloudDriveFailure.None }
                } catch (e: JSONException) {
                    // A 200 response whose body is not a JSON object is classified as Network, not
                    // as an auth failure.
                    lastFailure = CloudDriveFailure.Network
                    lastStatus = "JSON 解析失败"
                    null
                }
            }
        } catch (e: Exception) {
            // On an exception, only lastStatus is updated. lastFailure keeps its previous value
            // and lastCode stays 0.
            lastStatus = "POST $url 异常 ${e.message}"
            null
        }
    }

    /**
     * 按键名不区分大小写查找并返回字符串值；找不到或为 null 时返回空串。
     */
    private fun jsonVal(obj: JSONObject, vararg keys: String): String {
        // The key that wins is the first match in the object's own iteration order, not in the
        // order of the keys argument. For a body holding both "code" and "message", either one may
        // come back. Non-string values are stringified, e.g. 7200 becomes "7200".
        val want = keys.map { it.lowercase(Locale.ROOT) }
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            if (want.contains(k.lowercase(Locale.ROOT))) {
                val v = obj.opt(k)
                return if (v == null || v === JSONObject.NULL) "" else v.toString()
            }
        }
        return ""
    }

    /** 按键名不区分大小写取数组字段；找不到或类型不符时返回空数组。 */
    private fun getArrayField(obj: JSONObject, vararg keys: String): JSONArray {
        val want = keys.map { it.lowercase(Locale.ROOT) }
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            if (want.contains(k.lowercase(Locale.ROOT))) {
                // The search stops at the first matching key even if its value is not an array. In
                // that case the result is an empty array, and any other candidate key is not
                // tried.
                return (obj.opt(k) as? JSONArray) ?: JSONArray()
            }
        }
        return JSONArray()
    }

    /**
     * POST API 路径 + JSON body，附带 Bearer 鉴权。遇到 401 后只做一次刷新重试。出错返回 null。
     */
    private fun requestApiBlocking(cfg: MutableMap<String, String>, path: String, body: JSONObject?): JSONObject? {
        // getValidTokenBlocking may already refresh when expiry is near. The 401 check below
        // covers tokens the server rejects before their recorded expiry.
        val at = getValidTokenBlocking(cfg)
        var res = blockingPostJson(API_BASE + path, body, at)
        // lastCode comes from the POST just above, because any refresh inside
        // getValidTokenBlocking ran earlier. There is exactly one retry; if the retried call fails
        // too, null is returned.
        if (res == null && lastCode == 401) {
            val rt = cfg[KEY_REFRESH_TOKEN]
            if (!rt.isNullOrEmpty() && refreshAccessTokenBlocking(cfg)) {
                // The retry reads the access token that refreshAccessTokenBlocking just wrote into
                // cfg.
                res = blockingPostJson(API_BASE + path, body, cfg[KEY_ACCESS_TOKEN] ?: "")
            }
        }
        return res
    }

    // ── token 管理 ───────────────────────────────────────────────────────────

    /**
     * 若配置在换票或 token 刷新后发生变化就持久化。
     */
    internal fun rotateIfChanged(session: CloudDriveSession, before: Map<String, String>, after: Map<String, String>) {
        // before is a HashMap copy taken before the operation, so this is a content comparison.
        // Token refresh, expiry updates or a newly found drive id all trigger one rotate with the
        // normalized nine-key map.
        if (before != after) session.rotate(aliyunConfigToMap(after))
    }

    /** 用 refresh_token 换取新的 access token。 */
    private fun refreshAccessTokenBlocking(cfg: MutableMap<String, String>): Boolean {
        val refreshToken = cfg[KEY_REFRESH_TOKEN] ?: ""
        if (refreshToken.isEmpty()) {
            lastFailure = CloudDriveFailure.AuthExpired
            lastStatus = "无 RefreshToken（请重新授权）"; return false
        }
        val cid = cfg[KEY_CLIENT_ID] ?: ""
        // Without a configured client id, the request goes to PUBLIC_TOKEN_PROXY instead of
        // TOKEN_URL, and client_id and client_secret are sent as empty strings.
        val tokenUrl = if (cid.isEmpty()) PUBLIC_TOKEN_PROXY else TOKEN_URL
        val body = JSONObject().apply {
            put("client_id", cid)
            put("client_secret", cfg[KEY_CLIENT_SECRET] ?: "")
            put("grant_type", "refresh_token")
            put("refresh_token", refreshToken)
        }
        val obj = blockingPostJson(tokenUrl, body, "")
        if (obj == null) {
            // HTTP errors were already classified inside blockingPostJson. Only the exception path
            // can leave None here, so it is marked Network.
            if (lastFailure == CloudDriveFailure.None) lastFailure = CloudDriveFailure.Network
            return false
        }

        val access = jsonVal(obj, "access_token")
        // A 200 response without access_token is treated as expired authorization, so the user is
        // asked to authorize again rather than to retry.
        if (access.isEmpty()) {
            lastFailure = CloudDriveFailure.AuthExpired
            lastStatus = "换票响应无 access_token: " + jsonVal(obj, "code", "message"); return false
        }
        cfg[KEY_ACCESS_TOKEN] = access
        val nr = jsonVal(obj, "refresh_token")
        // If the response does not include a new refresh token, the old one stays in place.
        if (nr.isNotEmpty()) cfg[KEY_REFRESH_TOKEN] = nr
        val dr = jsonVal(obj, "default_drive_id", "drive_id", "resource_drive_id")
        if (dr.isNotEmpty()) cfg[KEY_DRIVE_ID] = dr
        // Example: expires_in 7200 at now = 1,000,000 ms stores expiresAt 8,200,000. A missing or
        // non-positive value stores "0", which getValidTokenBlocking treats as never expiring.
        val exp = jsonVal(obj, "expires_in").toIntOrNull()
        cfg[KEY_EXPIRES_AT] = if (exp != null && exp > 0) {
            (System.currentTimeMillis() + exp.toLong() * 1000L).toString()
        } else "0"
        lastStatus = "token 已刷新"
        return true
    }

    /** 返回有效 access token（距过期不足 60 秒时先刷新一次）；无法刷新时返回原值。 */
    private fun getValidTokenBlocking(cfg: MutableMap<String, String>): String {
        val cur = cfg[KEY_ACCESS_TOKEN] ?: ""
        val expMs = cfg[KEY_EXPIRES_AT]?.toLongOrNull() ?: 0L
        // A token is reused when it is non-empty and its expiry is unknown (0) or more than 60 s
        // away. With expMs = now + 30,000, a refresh is attempted first.
        if (cur.isNotEmpty() && (expMs == 0L || expMs > System.currentTimeMillis() + 60_000)) {
            return cur
        }
        val rt = cfg[KEY_REFRESH_TOKEN]
        if (!rt.isNullOrEmpty() && refreshAccessTokenBlocking(cfg)) {
            return cfg[KEY_ACCESS_TOKEN] ?: ""
        }
        // If refresh is impossible or fails, the old value is returned, possibly empty or stale.
        // Callers only check for empty, and a stale token is caught later by the 401 retry.
        return cur
    }

    /** 延迟解析 drive_id（用 /user/getDriveInfo）。拿不到返回空串。 */
    private fun ensureDriveIdBlocking(cfg: MutableMap<String, String>): String {
        val existing = cfg[KEY_DRIVE_ID] ?: ""
        // A drive id from config, token exchange or refresh short-circuits the lookup. Otherwise
        // the first successful lookup stores it, so later calls skip the network request.
        if (existing.isNotEmpty()) return existing
        val data = requestApiBlocking(cfg, "/adrive/v1.0/user/getDriveInfo", null) ?: return ""

        // The order of preference is resource, then default, then backup drive id.
        var dr = jsonVal(data, "resource_drive_id")
        if (dr.isEmpty()) dr = jsonVal(data, "default_drive_id")
        if (dr.isEmpty()) dr = jsonVal(data, "backup_drive_id")
        if (dr.isEmpty()) { lastStatus = "getDriveInfo 未返回 drive_id"; return "" }
        cfg[KEY_DRIVE_ID] = dr
        return dr
    }

    // ── OAuth ────────────────────────────────────────────────────────────────

    fun buildAuthorizeUrl(clientId: String, redirectUri: String): String {
        // With no client id, the fixed prebuilt URL is returned and redirectUri is ignored.
        if (clientId.isEmpty()) return ALIYUN_PUBLIC_AUTHORIZE_URL
        val ru = if (redirectUri.isEmpty()) ALIYUN_REDIRECT_URI else redirectUri
        // Uri.encode percent-encodes each value, so the commas and colons in the scope and the
        // redirect URI are escaped.
        return "$AUTHORIZE_BASE?" + listOf(
            "client_id=${Uri.encode(clientId)}",
            "redirect_uri=${Uri.encode(ru)}",
            "scope=${Uri.encode(DEFAULT_SCOPE)}",
            "response_type=code",
            "relogin=true",
        ).joinToString("&")
    }

    /**
     * Runs the blocking exchange on the IO dispatcher. Results are written into config, which the
     * caller must persist itself.
     */
    suspend fun exchangeCode(config: MutableMap<String, String>, code: String): Boolean = withContext(Dispatchers.IO) {
        blockingExchangeCode(config, code)
    }

    private fun blockingExchangeCode(cfg: MutableMap<String, String>, code: String): Boolean {
        if (code.isEmpty()) { lastStatus = "授权码为空"; return false }
        val cid = cfg[KEY_CLIENT_ID] ?: ""
        val tokenUrl = if (cid.isEmpty()) PUBLIC_TOKEN_PROXY else TOKEN_URL
        // This falls back to the same default redirect URI that buildAuthorizeUrl uses, so both
        // steps of the flow send a matching value.
        val ru = cfg[KEY_REDIRECT_URI]?.takeIf { it.isNotEmpty() } ?: ALIYUN_REDIRECT_URI
        val body = JSONObject().apply {
            put("client_id", cid)
            put("client_secret", cfg[KEY_CLIENT_SECRET] ?: "")
            put("grant_type", "authorization_code")
            put("code", code)
            put("redirect_uri", ru)
        }
        val obj = blockingPostJson(tokenUrl, body, "") ?: return false
        val refresh = jsonVal(obj, "refresh_token")
        val access = jsonVal(obj, "access_token")
        // Only the refresh token is required here. An empty access token is still stored, and
        // getValidTokenBlocking then refreshes on first use.
        if (refresh.isEmpty()) {
            lastStatus = "换票响应无 refresh_token: " + jsonVal(obj, "code", "message"); return false
        }
        cfg[KEY_REFRESH_TOKEN] = refresh
        cfg[KEY_ACCESS_TOKEN] = access
        val dr = jsonVal(obj, "default_drive_id", "drive_id", "resource_drive_id")
        if (dr.isNotEmpty()) cfg[KEY_DRIVE_ID] = dr
        val exp = jsonVal(obj, "expires_in").toIntOrNull()
        cfg[KEY_EXPIRES_AT] = if (exp != null && exp > 0) {
            (System.currentTimeMillis() + exp.toLong() * 1000L).toString()
        } else "0"
        lastStatus = "授权成功"
        return true
    }
    // ── 公开 API ─────────────────────────────────────────────────────────────

    suspend fun refreshAccessToken(config: MutableMap<String, String>): Boolean = withContext(Dispatchers.IO) { refreshAccessTokenBlocking(config) }

    suspend fun getDriveInfo(config: MutableMap<String, String>): String = withContext(Dispatchers.IO) { ensureDriveIdBlocking(config) }

    override suspend fun testConnection(session: CloudDriveSession): Boolean =
        withContext(Dispatchers.IO) {
            // The config is parsed into a fresh map for each call. The finally block persists any
            // token or drive id changes even if the call throws or is cancelled.
            val cfg = parseAliyunConfig(session.config)
            val before = HashMap(cfg)
            try {
                testConnectionTyped(cfg)
            } finally {
                rotateIfChanged(session, before, cfg)
            }
        }

    /** [listDir] 约定：根目录 id 为 `"root"`。返回文件夹优先、按名字母序排序的子项。 */
    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? =
        withContext(Dispatchers.IO) {
            val cfg = parseAliyunConfig(session.config)
            val before = HashMap(cfg)
            try {
                listDirBlocking(cfg, dirId)
            } finally {
                rotateIfChanged(session, before, cfg)
            }
        }

    /**
     * 实时字节范围。先解析（临时）下载 URL，再发 Range GET；[end] 为 -1 时读到文件末尾。
     */
    override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
        // This is not a suspend function: the URL lookup, any token refresh and the GET all block
        // the calling thread.
        val cfg = parseAliyunConfig(session.config)
        val before = HashMap(cfg)
        try {
            val link = getDownloadUrlBlocking(cfg, fileId)
            if (link.isEmpty()) return null
            // end = -1 requests an open range to end of file. Otherwise both bounds are inclusive:
            // start 1000 and end 1999 request 1000 bytes.
            val range = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
            val req = Request.Builder().url(link).header("Range", range)
                .header("Accept", "*/*").get().build()
            val r = http.newCall(req).execute()
            // On success, the open Response is returned and the caller owns it and must close it.
            // Any other status is closed here.
            if (r.code != 200 && r.code != 206) {
                lastStatus = "range HTTP ${r.code}"
                r.close()
                return null
            }
            return r
        } catch (e: Exception) {
            lastStatus = "range err ${e.message}"
            return null
        } finally {
            // Rotation runs even on the success path, before the caller reads the body, so
            // refreshed tokens are saved.
            rotateIfChanged(session, before, cfg)
        }
    }

    suspend fun testConnectionTyped(config: MutableMap<String, String>): Boolean = withContext(Dispatchers.IO) {
        // Both checks may make network calls. On a drive id failure, lastStatus keeps the message
        // set by ensureDriveIdBlocking or blockingPostJson.
        if (getValidTokenBlocking(config).isEmpty()) {
            lastStatus = "无有效 token（请重新授权）"
            return@withContext false
        }
        if (ensureDriveIdBlocking(config).isEmpty()) return@withContext false
        lastStatus = "连接正常"
        true
    }

    /**
     * 列出 [dirId] 下的子项；`"root"` 是阿里根 id。失败时返回空列表。
     */
    suspend fun listDirTyped(config: MutableMap<String, String>, dirId: String): List<CloudDriveEntry> =
        withContext(Dispatchers.IO) { listDirBlocking(config, dirId) ?: arrayListOf() }

    internal fun listDirBlocking(cfg: MutableMap<String, String>, dirId: String): List<CloudDriveEntry>? {
        if (getValidTokenBlocking(cfg).isEmpty()) {
            lastStatus = "无有效 token（请重新授权）"
            return null
        }
        val driveId = ensureDriveIdBlocking(cfg)
        if (driveId.isEmpty()) return null

        // An empty dirId means the root folder.
        val parentFileId = dirId.ifEmpty { "root" }
        val out = ArrayList<CloudDriveEntry>()
        var marker: String? = null
        var first = true

        // Pages of PAGE_LIMIT items are fetched until the server stops returning next_marker. The
        // marker is only added from the second request on.
        do {
            val body = JSONObject().apply {
                put("drive_id", driveId)
                put("parent_file_id", parentFileId)
                put("limit", PAGE_LIMIT)
                put("order_by", "name")
                put("order_direction", "ASC")
                if (marker != null) put("marker", marker)
            }
            // 首页失败返回 null；后续页失败则保留已取到的结果。
            val data = requestApiBlocking(cfg, "/adrive/v1.0/openFile/list", body)
                ?: if (first) return null else break
            val items = getArrayField(data, "items")
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val id = jsonVal(it, "file_id")
                val name = jsonVal(it, "name", "file_name")
                // Items without an id or a name are skipped silently.
                if (id.isEmpty() || name.isEmpty()) continue
                // Only a type of "folder" (in any case) marks a directory; every other type, or a
                // missing one, is treated as a file.
                val isDirectory = jsonVal(it, "type").lowercase(Locale.ROOT) == "folder"
                // A missing or non-numeric size becomes 0, and a negative size is clamped to 0.
                val size = jsonVal(it, "size").toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                // The path is just parent id and item id, e.g. "root/abc"; it is not a chain of
                // folder names.
                out.add(
                    CloudDriveEntry(
                        name = name,
                        isDirectory = isDirectory,
                        size = size,
                        id = id,
                        path = "$parentFileId/$id"
                    )
                )
            }
            first = false
            // An empty or missing next_marker becomes null, which ends the loop.
            marker = jsonVal(data, "next_marker").ifEmpty { null }
        } while (marker != null)
        // Descending on the Boolean puts folders first. Names are then compared lowercased, so the
        // server's own ordering is replaced across all pages.
        out.sortWith(compareByDescending<CloudDriveEntry> { it.isDirectory }.thenBy { it.name.lowercase(Locale.ROOT) })
        return out
    }

    /** 获取文件的临时下载 URL。失败返回空串。 */
    suspend fun getDownloadUrl(config: MutableMap<String, String>, fileId: String): String =
        withContext(Dispatchers.IO) { getDownloadUrlBlocking(config, fileId) }

    private fun getDownloadUrlBlocking(cfg: MutableMap<String, String>, fileId: String): String {
        if (getValidTokenBlocking(cfg).isEmpty()) {
            lastStatus = "无有效 token（请重新授权）"
            return ""
        }
        val driveId = ensureDriveIdBlocking(cfg)
        if (driveId.isEmpty()) return ""
        val body = JSONObject().apply {
            put("drive_id", driveId)
            put("file_id", fileId)
            put("expire_sec", EXPIRE_SEC)
        }
        // expire_sec asks for a link that stays valid for EXPIRE_SEC seconds. The URL is fetched
        // again on every call, not cached.
        val data = requestApiBlocking(cfg, "/adrive/v1.0/openFile/getDownloadUrl", body) ?: return ""
        val url = jsonVal(data, "url")
        if (url.isEmpty()) lastStatus = "取直链响应无 url"
        return url
    }

    /**
     * Range 下载：获取下载 URL，然后发 `Range: bytes=start-end`。
     * 成功时返回字节；失败返回 null。
     */
    suspend fun downloadRangeTyped(
        config: MutableMap<String, String>,
        fileId: String,
        start: Long,
        end: Long
    ): ByteArray? = withContext(Dispatchers.IO) {
        // Both start and end are sent as given, so the range is inclusive: start 0 and end 1023
        // request 1024 bytes.
        val link = getDownloadUrlBlocking(config, fileId)
        if (link.isEmpty()) return@withContext null

        fun fire(): ByteArray? = try {
            val req = Request.Builder()
                .url(link)
                .header("Range", "bytes=$start-$end")
                .header("Accept", "*/*")
                .get()
                .build()
            // A 206 is always accepted. A 200 is accepted only when start is 0; for example, start
            // 500 answered with 200 is rejected. The whole body is read into memory.
            http.newCall(req).execute().use { resp ->
                if ((resp.code != 200 || start != 0L) && resp.code != 206) {
                    lastStatus = "range HTTP ${resp.code}"
                    null
                } else resp.body?.bytes()
            }
        } catch (e: Exception) {
            lastStatus = "range err ${e.message}"
            null
        }
        fire()
    }

    /**
     * 递归扫描文件夹以收集视频文件（带简单深度上限）。
     * 每发现一个视频文件就回调一次 [onFileFound]。
     */
    suspend fun scanRecursive(
        config: MutableMap<String, String>,
        folderId: String,
        depth: Int = 0,
        onFileFound: (suspend (CloudDriveEntry) -> Unit)? = null
    ): List<CloudDriveEntry> = withContext(Dispatchers.IO) {
        val matched = ArrayList<CloudDriveEntry>()
        // Depth starts at 0 and MAX_DEPTH is 10, so folders at depths 0 to 10 are listed. Deeper
        // folders return an empty list.
        if (depth > MAX_DEPTH) return@withContext matched
        // A failed listing counts as an empty folder, so one bad folder does not stop the rest of
        // the scan.
        val children = listDirBlocking(config, folderId) ?: arrayListOf()
        for (c in children) {
            if (c.isDirectory) {
                // The 20 ms pause before each subfolder is also a cancellation point, so a
                // cancelled scan stops here.
                delay(20L)
                // Folders sort first in each listing, so subfolder results come before the current
                // folder's own files, in depth-first order.
                matched.addAll(scanRecursive(config, c.id, depth + 1, onFileFound))
            } else if (isVideoFile(c.name)) {
                matched.add(c)
                // The callback fires as each video is found, before the full result list is
                // returned.
                onFileFound?.invoke(c)
            }
        }
        matched
    }

    companion object {
        // ── 常量 ─────────────────────────────────────────────────────────────
        private const val API_BASE = "https://openapi.alipan.com"
        private const val TOKEN_URL = "https://openapi.alipan.com/oauth/access_token"
        private const val AUTHORIZE_BASE = "https://www.alipan.com/o/oauth/authorize"
        private const val DEFAULT_SCOPE = "user:base,file:all:read,file:all:write"
        private const val PUBLIC_TOKEN_PROXY = "https://api.alistgo.com/alist/ali_open/token"
        const val ALIYUN_REDIRECT_URI = "https://alistgo.com/tool/aliyundrive/callback"
        // 未配置 clientId 时使用的授权链接

        const val ALIYUN_PUBLIC_AUTHORIZE_URL = "https://www.alipan.com/o/oauth/authorize?client_id=YOUR_ALIYUN_CLIENT_ID&redirect_uri=https%3A%2F%2Falistgo.com%2Ftool%2Faliyundrive%2Fcallback&scope=user:base,file:all:read,file:all:write&state=Ojo=&response_type=code&relogin=true"
        /**
         * 4 × 60 × 60 = 14,400 seconds.
         */
        private const val EXPIRE_SEC = 4 * 60 * 60
        private const val PAGE_LIMIT = 100
        private const val MAX_DEPTH = 10

        // 配置键。
        const val KEY_NAME = "name"
        const val KEY_DIR = "dir"
        const val KEY_ACCESS_TOKEN = "accessToken"
        const val KEY_REFRESH_TOKEN = "refreshToken"
        const val KEY_EXPIRES_AT = "expiresAt" // 毫秒时间戳
        const val KEY_DRIVE_ID = "driveId"
        const val KEY_CLIENT_ID = "clientId"
        const val KEY_CLIENT_SECRET = "clientSecret"
        const val KEY_REDIRECT_URI = "redirectUri"

        /** 读取阿里配置（接受 Name/RootFileId 等多种键名），规范化 redirectUri。 */
        fun parseAliyunConfig(raw: Map<String, String>?): MutableMap<String, String> {
            val src = raw ?: emptyMap()
            // Keys are tried in the order given, and the first non-empty value wins. For example,
            // {"name": "", "Name": "A"} yields "A".
            fun pick(vararg keys: String): String {
                for (k in keys) src[k]?.let { if (it.isNotEmpty()) return it }
                return ""
            }
            // The result always holds all nine keys. Keys not listed here are dropped, and a
            // non-numeric expiresAt becomes "0".
            return mutableMapOf(
                KEY_NAME to pick(KEY_NAME, "Name"),
                KEY_DIR to pick("dir", "rootFileId", "RootFileId"),
                KEY_ACCESS_TOKEN to pick(KEY_ACCESS_TOKEN, "AccessToken"),
                KEY_REFRESH_TOKEN to pick(KEY_REFRESH_TOKEN, "RefreshToken"),
                KEY_EXPIRES_AT to (src[KEY_EXPIRES_AT]?.toLongOrNull() ?: 0L).toString(),
                KEY_DRIVE_ID to pick(KEY_DRIVE_ID, "DriveId"),
                KEY_CLIENT_ID to pick(KEY_CLIENT_ID, "ClientId"),
                KEY_CLIENT_SECRET to pick(KEY_CLIENT_SECRET, "ClientSecret"),
                KEY_REDIRECT_URI to pick(KEY_REDIRECT_URI, "RedirectUri").let { if (it.isEmpty()) ALIYUN_REDIRECT_URI else it },
            )
        }

        /** 将配置规范化为持久化用的键值表，缺失项补默认值。 */
        fun aliyunConfigToMap(config: Map<String, String>): MutableMap<String, String> = mutableMapOf(
            KEY_NAME to (config[KEY_NAME] ?: ""),
            KEY_DIR to (config[KEY_DIR] ?: ""),
            KEY_ACCESS_TOKEN to (config[KEY_ACCESS_TOKEN] ?: ""),
            KEY_REFRESH_TOKEN to (config[KEY_REFRESH_TOKEN] ?: ""),
            KEY_EXPIRES_AT to (config[KEY_EXPIRES_AT] ?: "0"),
            KEY_DRIVE_ID to (config[KEY_DRIVE_ID] ?: ""),
            KEY_CLIENT_ID to (config[KEY_CLIENT_ID] ?: ""),
            KEY_CLIENT_SECRET to (config[KEY_CLIENT_SECRET] ?: ""),
            KEY_REDIRECT_URI to (config[KEY_REDIRECT_URI] ?: ""),
        )
    }
}

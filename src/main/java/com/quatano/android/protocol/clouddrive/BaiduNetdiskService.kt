/*
 * Talks to Baidu Netdisk in either OAuth token mode or web cookie mode, chosen on every call by
 * isBaiduWebMode. The session and map entry points turn a string map into a BaiduConfig with
 * parseBaiduConfig and run the blocking code on Dispatchers.IO. Session calls then push changed
 * fields back through maybeRotate, which compares against configToMap. Listing pages through the
 * list API and maps records with toFileEntry; downloads first turn an fs_id into a dlink through
 * filemetas, then send a Range GET to that link. Tokens come from blockingEnsureToken and a shared
 * in-memory cache, while each HTTP helper resets lastFailure and overwrites lastStatus.
 */
package com.quatano.android.protocol.clouddrive

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 百度网盘客户端。
 *
 * **双模式**：
 *  - **开放平台 OAuth** —— [BaiduConfig.accessToken] / [BaiduConfig.refreshToken] + [BaiduConfig.appKey] /
 *    [BaiduConfig.secretKey]；列目录 `/rest/2.0/xpan/file?method=list`，取直链 `/rest/2.0/xpan/multimedia?method=filemetas`；
 *  - **网页 Cookie 模式** —— 使用 [BaiduConfig.cookie]，由 [isBaiduWebMode] 判定。
 *
 * **取直链（fs_id + dlink=1 一次拿到 dlink）**：
 *  - OAuth：`GET https://pan.baidu.com/rest/2.0/xpan/multimedia?method=filemetas&access_token=T&fsids=[fsid]&dlink=1`，
 *    拉 `dlink` 时追加 `access_token` 参数。
 *  - Web Cookie：先 GET `/api/gettemplatevariable?fields=["bdstoken"]` 拿 bdstoken，再
 *    `GET /api/filemetas?dlink=1&target=["fsid"]&bdstoken=...` 拿 dlink，带 Header `Cookie/Referer` 直拉。
 *
 * 失败原因写入 [lastStatus] 与 [lastFailure]。
 */
class BaiduNetdiskService(
    private val http: OkHttpClient,
) : CloudDriveAdapter {

    /** 最近一次操作的状态描述。 */
    @Volatile override var lastStatus: String = ""
        /**
         * Volatile because the blocking calls run on IO threads; it holds whichever step wrote
         * last, which need not be the caller's own request.
         */
        private set

    /** 最近一次请求的可分类失败原因。 */
    @Volatile override var lastFailure: CloudDriveFailure = CloudDriveFailure.None
        /**
         * Reset to None at the start of httpGetJson and postFormJson, then set from the HTTP code
         * on a rejected response; exceptions inside those helpers leave it at None.
         */
        private set

    override val protocol = "Baidu"
    override val displayName = "百度网盘"

    // ---- access_token 缓存（30 分钟）----
    private data class TokenCacheEntry(val token: String, val expiry: Long)
    /**
     * Keyed by cacheKey, so in OAuth mode an entry belongs to an app key plus refresh token;
     * concurrent because calls from different coroutines can run in parallel on IO threads.
     */
    private val tokenCache = ConcurrentHashMap<String, TokenCacheEntry>()

    override fun isVideoFile(name: String) = isBaiduNetdiskVideoFile(name)

    // ---------- OAuth 相关（UI） ----------

    /** 拼授权页链接（`response_type=code`，oob 回调）。 */
    fun buildAuthorizeUrl(config: BaiduConfig): String {
        /**
         * The code the user gets from this page is later passed to exchangeCode, which sends the
         * same client_id and oob redirect_uri, as the authorization_code grant requires.
         */
        return "https://openapi.baidu.com/oauth/2.0/authorize" +
                "?response_type=code" +
                "&client_id=${Uri.encode(config.appKey)}" +
                "&redirect_uri=${Uri.encode(OOB_REDIRECT)}" +
                "&scope=${Uri.encode(SCOPE)}" +
                "&display=tv&qrcode=1&force_login=1"
    }

    /** 用 Authorization Code 换取 access_token + refresh_token（写回 config）。 */
    suspend fun exchangeCode(config: BaiduConfig, code: String): Boolean =
        withContext(Dispatchers.IO) { blockingExchangeCode(config, code) }

    /** 用 refresh_token 刷新 access_token（OAuth 模式；Web 模式只检查 Cookie 非空）。 */
    suspend fun refreshAccessToken(config: BaiduConfig): Boolean =
        withContext(Dispatchers.IO) { blockingRefreshAccessToken(config) }

    // ---------- 类型化 config API（UI 直接用 BaiduConfig） ----------

    /** 连通性测试；结果描述写入 [lastStatus]。 */
    suspend fun testConnectionTyped(config: BaiduConfig): Boolean =
        withContext(Dispatchers.IO) { blockingTestConnection(config) }

    /** 列出 [dirId]（fsid 或路径）下所有条目。失败返回空列表。 */
    suspend fun listDirTyped(config: BaiduConfig, dirId: String): List<CloudDriveEntry> =
        withContext(Dispatchers.IO) { blockingListDirCore(config, dirId) ?: emptyList() }

    /** 取文件（[fsId]）直链 dlink；失败返回空串。 */
    suspend fun getDownloadUrl(config: BaiduConfig, fsId: String): String =
        withContext(Dispatchers.IO) { blockingGetDownloadUrl(config, fsId) }

    // ---------- Map<String,String> 适配器（session 协议接口） ----------

    suspend fun testConnection(config: Map<String, String>): Boolean =
        testConnectionTyped(parseBaiduConfig(config))

    /**
     * The map-based variants build a fresh BaiduConfig on every call, so a token refreshed inside
     * is not handed back to the caller; only tokenCache keeps it.
     */
    suspend fun listDir(config: Map<String, String>, dirId: String): List<CloudDriveEntry> =
        listDirTyped(parseBaiduConfig(config), dirId)

    /** 取直链后按 Range 读取 [start]..[end] 字节。 */
    suspend fun downloadRange(
        config: Map<String, String>,
        fileId: String,
        start: Long,
        end: Long,
    ): ByteArray? = withContext(Dispatchers.IO) {
        val cfg = parseBaiduConfig(config)
        // Each call resolves a new dlink through filemetas before reading, so two range reads cost
        // two metadata requests.
        val link = blockingGetDownloadUrl(cfg, fileId)
        // An empty link means the metadata step failed, and lastStatus already says why.
        if (link.isEmpty()) return@withContext null
        val rb = Request.Builder().url(link).get()
            .header("User-Agent", "pan.baidu.com")
            .header("Range", "bytes=$start-$end")
            .header("Accept", "*/*")
        // Web-mode dlinks are fetched with the account cookie and the same Referer that webHeaders
        // sends on metadata requests.
        if (isBaiduWebMode(cfg)) {
            rb.header("Cookie", cfg.cookie)
            rb.header("Referer", "https://pan.baidu.com/disk/home")
        }
        try {
            // A 206 is accepted for any start, but a plain 200 only when start is 0, because only
            // then does the full body begin at the requested byte. Example: start=0 with 200
            // passes; start=4096 with 200 is treated as a failure.
            http.newCall(rb.build()).execute().use { resp ->
                if ((resp.code != 200 || start != 0L) && resp.code != 206) {
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "下载 HTTP ${resp.code}"
                    return@withContext null
                }
                // The whole range body is read into memory, so the requested span bounds memory
                // use; a missing body yields null.
                resp.body?.bytes()
            }
        } catch (e: Exception) {
            // Exceptions set only lastStatus here.
            lastStatus = "下载异常: ${e.message ?: e.toString()}"
            null
        }
    }

    // ---------- 会话型入口 ----------

    override suspend fun testConnection(session: CloudDriveSession): Boolean =
        withContext(Dispatchers.IO) {
            val cfg = parseBaiduConfig(session.config)
            val ok = blockingTestConnection(cfg)
            // Runs whether or not the test passed, so a token or bdstoken refreshed during the
            // test is still persisted to the session.
            session.maybeRotate(cfg)
            ok
        }

    override suspend fun listDir(
        session: CloudDriveSession,
        dirId: String,
    ): List<CloudDriveEntry>? = withContext(Dispatchers.IO) {
        val cfg = parseBaiduConfig(session.config)
        val r = blockingListDirCore(cfg, dirId)
        // Rotation follows listing regardless of outcome, so a refreshed token survives a failed
        // or partial list.
        session.maybeRotate(cfg)
        r
    }

    /**
     * 阻塞式 HTTP Range 打开：先按 fs_id 取 dlink，再用 OkHttp 拿响应。
     * [end] 为 -1 时请求到文件末尾。失败写 [lastStatus] 并返回 null。
     */
    override fun blockingOpenRange(
        session: CloudDriveSession,
        fileId: String,
        start: Long,
        end: Long,
    ): Response? {
        val cfg = parseBaiduConfig(session.config)

        val link = blockingGetDownloadUrl(cfg, fileId)
        if (link.isEmpty()) return null

        // Placed after the dlink lookup, which is where a token refresh may have changed cfg; an
        // empty link returns before this point.
        session.maybeRotate(cfg)

        // An end of -1 asks for an open range: start=100, end=-1 gives "bytes=100-", and start=0,
        // end=1023 gives "bytes=0-1023".
        val range = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
        val rb = Request.Builder().url(link).get()
            .header("User-Agent", "pan.baidu.com")
            .header("Range", range)
            .header("Accept", "*/*")
        if (isBaiduWebMode(cfg)) {
            rb.header("Cookie", cfg.cookie)
            rb.header("Referer", "https://pan.baidu.com/disk/home")
        }

        return try {
            val resp = http.newCall(rb.build()).execute()
            // On success the Response is returned open; the caller owns it and must close it to
            // free the connection.
            if (resp.code == 200 || resp.code == 206) return resp
            // 非 200/206 也记录可分类的失败原因
            lastFailure = failureFromHttp(resp.code)
            lastStatus = "下载 HTTP ${resp.code}"
            // Closed here because no caller will ever see this response.
            resp.close()
            null
        } catch (e: Exception) {
            lastStatus = "下载异常: ${e.message ?: e.toString()}"
            null
        }
    }

    // ---------- 阻塞实现派遣 ----------

    fun blockingExchangeCode(config: BaiduConfig, code: String): Boolean {
        // Form body for the authorization_code grant; every value is URL-encoded, and redirect_uri
        // matches the one buildAuthorizeUrl sent.
        val body = "grant_type=authorization_code" +
                "&code=${Uri.encode(code)}" +
                "&client_id=${Uri.encode(config.appKey)}" +
                "&client_secret=${Uri.encode(config.secretKey)}" +
                "&redirect_uri=${Uri.encode(OOB_REDIRECT)}"
        // postFormJson parses the body even for non-200 responses, so OAuth error fields reach the
        // checks below; null means no response or a body that is not JSON.
        val resp = postFormJson(OAUTH_TOKEN_URL, body)
        if (resp == null) {
            // Keeps any status postFormJson already wrote, such as exception text, and writes the
            // generic network message only when lastStatus is empty.
            if (lastStatus.isEmpty()) lastStatus = "授权码换票失败（网络异常）"; return false
        }
        // OAuth 级错误：形如 {"error":"invalid_grant","error_description":"..."}
        val oerr = jsonVal(resp, "error")
        // OAuth-style errors are checked before errno, so error_description is preferred over the
        // bare error code.
        if (oerr.isNotEmpty()) {
            val desc = jsonVal(resp, "error_description")
            lastStatus = "授权码换票失败: ${if (desc.isNotEmpty()) desc else oerr}"; return false
        }
        // 也检查 errno 形式的错误
        val apiErr = checkErrno(resp)
        if (apiErr.isNotEmpty()) { lastStatus = "授权码换票失败: $apiErr"; return false }
        val at = jsonVal(resp, "access_token")
        if (at.isEmpty()) { lastStatus = "换票响应无 access_token"; return false }
        config.accessToken = at
        // The old refresh token is kept when the response omits a new one.
        jsonVal(resp, "refresh_token").takeIf { it.isNotEmpty() }?.let { config.refreshToken = it }
        // expires_in is in seconds: 2592000 puts expiresAt 2,592,000,000 ms (30 days) after now.
        config.expiresAt = System.currentTimeMillis() + parseExpiresIn(resp) * 1000L
        // Primes the cache for 30 minutes, so blockingEnsureToken returns this token without
        // rechecking; the key already includes the refresh token just stored.
        tokenCache[cacheKey(config)] = TokenCacheEntry(at, System.currentTimeMillis() + TOKEN_CACHE_TTL_MS)
        lastStatus = "授权成功"
        return true
    }

    fun blockingRefreshAccessToken(config: BaiduConfig): Boolean {
        // Web mode has nothing to refresh; success only means a cookie is present.
        if (isBaiduWebMode(config)) return config.cookie.isNotEmpty()
        if (config.refreshToken.isEmpty()) { lastStatus = "无 refresh_token，请重新授权"; return false }
        val body = "grant_type=refresh_token" +
                "&refresh_token=${Uri.encode(config.refreshToken)}" +
                "&client_id=${Uri.encode(config.appKey)}" +
                "&client_secret=${Uri.encode(config.secretKey)}"
        // A null result already has its reason in lastStatus, written by postFormJson.
        val resp = postFormJson(OAUTH_TOKEN_URL, body) ?: return false
        val oerr = jsonVal(resp, "error")
        if (oerr.isNotEmpty()) {
            val desc = jsonVal(resp, "error_description")
            lastStatus = "刷新 token 失败: ${if (desc.isNotEmpty()) desc else oerr}"; return false
        }
        val apiErr = checkErrno(resp)
        if (apiErr.isNotEmpty()) { lastStatus = "刷新 token 失败: $apiErr"; return false }
        val at = jsonVal(resp, "access_token")
        if (at.isEmpty()) { lastStatus = "刷新响应无 access_token"; return false }
        config.accessToken = at
        jsonVal(resp, "refresh_token").takeIf { it.isNotEmpty() }?.let { config.refreshToken = it }
        config.expiresAt = System.currentTimeMillis() + parseExpiresIn(resp) * 1000L
        // cacheKey is computed after refreshToken is updated, so a rotated refresh token creates a
        // new entry, and the one under the old key simply expires.
        tokenCache[cacheKey(config)] = TokenCacheEntry(at, System.currentTimeMillis() + TOKEN_CACHE_TTL_MS)
        lastStatus = "token 已刷新"
        return true
    }

    fun blockingGetDownloadUrl(config: BaiduConfig, fsId: String): String {
        // Both modes, and the one OAuth retry after a refresh, are handled inside
        // blockingFetchMetaRecord.
        val rec = blockingFetchMetaRecord(config, fsId) ?: return ""
        val dlink = jsonVal(rec, "dlink")
        if (dlink.isEmpty()) { lastStatus = "取直链响应无 dlink"; return "" }
        lastStatus = "已获取直链"
        // Web Cookie 模式直接返回 dlink；
        // OAuth 模式下追加 access_token 参数。
        if (isBaiduWebMode(config)) return dlink
        // OAuth dlinks need the token as a query parameter: a dlink without '?' gains
        // "?access_token=T", and one with a query gains "&access_token=T". It uses
        // config.accessToken, which a refresh during the metadata fetch may have replaced.
        return "$dlink${if (dlink.contains('?')) "&" else "?"}access_token=${Uri.encode(config.accessToken)}"
    }

    // ---------- 阻塞：双模式分派 ----------

    private fun blockingTestConnection(config: BaiduConfig): Boolean {
        // In web mode this returns the cookie, so an empty cookie fails the test before any
        // request.
        val tk = blockingEnsureToken(config)
        if (tk.isEmpty()) return false
        if (isBaiduWebMode(config)) {
            // Web 模式：列根目录或拉 bdstoken，验证 cookie 仍有效
            return blockingTestWeb(config)
        }
        // OAuth 模式：拉 uinfo 验证 access_token
        val url = "$PAN_API_BASE/rest/2.0/xpan/nas?method=uinfo&access_token=${Uri.encode(tk)}"
        // An HTTP error returns false with lastStatus set by httpGetJson; only an API-level errno
        // leads to the refresh-and-retry below.
        val resp = httpGetJson(url, panHeaders()) ?: return false
        val err = checkErrno(resp)
        if (err.isNotEmpty()) {
            // 自动刷新一次 token 重试
            if (!blockingRefreshAccessToken(config)) { lastStatus = "连接测试失败: $err"; return false }
            // Retries exactly once with the refreshed config.accessToken, not tk, which still
            // holds the rejected token.
            val resp2 = httpGetJson("$PAN_API_BASE/rest/2.0/xpan/nas?method=uinfo&access_token=${Uri.encode(config.accessToken)}", panHeaders()) ?: return false
            val err2 = checkErrno(resp2)
            if (err2.isNotEmpty()) { lastStatus = "连接测试失败: $err2"; return false }
        }
        lastStatus = "连接成功"; return true
    }

    private fun blockingTestWeb(config: BaiduConfig): Boolean {
        // 根目录列出至少一项即视为连通
        val probe = blockingListDirWeb(config, "/", 1)
        // The third argument is a page number, so this probes page 1 of the root; any returned
        // entry proves the cookie works.
        if (probe != null && probe.isNotEmpty()) { lastStatus = "连接成功"; return true }
        // 列目录失败或根目录为空时，改为尝试拉 bdstoken
        val resp = httpGetJson(WEB_TEMPLATE_URL, webHeaders(config.cookie)) ?: return false
        if (checkErrno(resp).isNotEmpty()) return false
        lastStatus = "连接成功"; return true
    }

    /**
     * 列目录核心实现，双模式分派。返回 null 表示请求失败。
     *
     * OAuth 模式：`/rest/2.0/xpan/file?method=list&access_token=T&dir=DIR&start=0&limit=200`
     * Web 模式：`/api/list?dir=/&page=1&num=1000&bdstoken=...&channel=chunlei&...`
     */
    private fun blockingListDirCore(config: BaiduConfig, dirId: String): List<CloudDriveEntry>? {
        val allEntries = mutableListOf<CloudDriveEntry>()
        // dirId may be a path or an fs_id; an fs_id costs one metadata request to turn it into a
        // path.
        val targetDir = blockingResolveDirPath(config, dirId)
        val web = isBaiduWebMode(config)
        // Each page size matches the count its listing call requests: 1000 per web page, 200 per
        // OAuth page.
        val pageLimit = if (web) 1000 else 200
        // Capped at MAX_PAGES (500) requests, so at most 500,000 web entries or 100,000 OAuth
        // entries are read.
        for (page in 0 until MAX_PAGES) {
            val list = if (web) {
                blockingListDirWeb(config, targetDir, page + 1)
            } else {
                // OAuth pages by offset, so loop page 2 sends start=400, limit=200; web pages are
                // 1-based, so loop page 0 sends page=1.
                blockingListDirOauth(config, targetDir, page * pageLimit, pageLimit)
            }
            // A failed page ends the walk: with nothing collected it returns null; otherwise the
            // entries gathered so far are returned with no failure marker.
            if (list == null) return if (allEntries.isEmpty()) null else allEntries
            for (it in list) toFileEntry(it)?.let { allEntries.add(it) }
            // list.size counts raw records, before toFileEntry drops any, so a filtered record
            // cannot end paging early. A page of exactly pageLimit triggers one more request,
            // which may come back empty.
            if (list.size < pageLimit) break
        }
        return allEntries
    }

    /** 取（并缓存）access_token。Web 模式直接返 cookie，不用 token。 */
    private fun blockingEnsureToken(config: BaiduConfig): String {
        // In web mode the cookie stands in for a token, and callers only check that it is
        // non-empty.
        if (isBaiduWebMode(config)) return config.cookie
        val key = cacheKey(config)
        if (config.accessToken.isNotEmpty()) {
            val cached = tokenCache[key]
            // A live cache entry skips every expiry check.
            if (cached != null && cached.expiry > System.currentTimeMillis()) return cached.token
            // expires_at 快到期先刷
            if (config.refreshToken.isNotEmpty() && config.expiresAt > 0
                && System.currentTimeMillis() > config.expiresAt - TOKEN_REFRESH_AHEAD_MS) {
                // A refresh is tried within 10 minutes of expiresAt. Example: expiresAt = now + 5
                // min is past expiresAt − 10 min, so it refreshes; expiresAt = now + 20 min is
                // not, so it does not.
                if (blockingRefreshAccessToken(config)) return config.accessToken
                // 刷新失败则继续使用已存的 accessToken
            }
            // Reached when the cache entry is stale and the token is not near expiry, or when the
            // early refresh failed. The stored token is cached for up to 30 minutes, but never past
            // the early-refresh point, so no refresh is tried again until that entry expires.
            val ttlEnd = System.currentTimeMillis() + TOKEN_CACHE_TTL_MS
            // Example: expiresAt = now + 15 min gives until = min(now + 30 min, now + 5 min) = now
            // + 5 min; expiresAt = 0 (unknown expiry) gives the full 30 minutes.
            val until = if (config.expiresAt > 0) minOf(ttlEnd, config.expiresAt - TOKEN_REFRESH_AHEAD_MS) else ttlEnd
            tokenCache[key] = TokenCacheEntry(config.accessToken, until)
            return config.accessToken
        }
        // With no stored access token, a refresh is the only way to get one; it fails without a
        // refresh token, and the empty string signals failure.
        return if (blockingRefreshAccessToken(config)) config.accessToken else ""
    }

    // ---------- HTTP 工具 ----------

    private fun blockingFetchMetaRecord(config: BaiduConfig, fsId: String): JSONObject? {
        // Web mode has no token to refresh, so it gets no retry.
        if (isBaiduWebMode(config)) return blockingFetchMetaWeb(config, fsId)
        val tk = blockingEnsureToken(config)
        if (tk.isEmpty()) return null
        // Any null result, whether an HTTP error, an errno or an empty list, leads to one
        // refresh-and-retry, but only when a refresh token exists.
        val rec = blockingFetchMetaOauth(tk, fsId)
        if (rec != null) return rec
        // 失败时刷新一次 token 后重试
        return if (config.refreshToken.isNotEmpty() && blockingRefreshAccessToken(config)) {
            blockingFetchMetaOauth(config.accessToken, fsId)
        } else null
    }

    private fun blockingFetchMetaOauth(token: String, fsId: String): JSONObject? {
        // fsids is a JSON array of numbers, so fs_id 123 is sent as [123] before encoding; only
        // the first returned record is used.
        val url = "$PAN_API_BASE/rest/2.0/xpan/multimedia?method=filemetas&access_token=${Uri.encode(token)}" +
                "&fsids=${Uri.encode("[${fsId}]")}&dlink=1"
        val resp = httpGetJson(url, panHeaders()) ?: return null
        val err = checkErrno(resp)
        if (err.isNotEmpty()) { lastStatus = "取文件元数据失败: $err"; return null }
        return toJsonRecords(resp, "list").firstOrNull().also {
            if (it == null) lastStatus = "取文件元数据响应无 list"
        }
    }

    private fun blockingFetchMetaWeb(config: BaiduConfig, fsId: String): JSONObject? {
        // bdstoken is fetched lazily and stored on config; if that fetch fails, the request still
        // goes out with an empty bdstoken.
        if (config.bdstoken.isEmpty()) blockingGetBdstoken(config)
        // Here the fs_id is a quoted string inside the JSON array, unlike the numeric form in the
        // OAuth request.
        val url = "https://pan.baidu.com/api/filemetas?dlink=1" +
                "&target=${Uri.encode("[\"$fsId\"]")}" +
                "&bdstoken=${Uri.encode(config.bdstoken)}&channel=chunlei&clienttype=0&app_id=250528&web=web"
        val resp = httpGetJson(url, webHeaders(config.cookie)) ?: return null
        val err = checkErrno(resp)
        if (err.isNotEmpty()) { lastStatus = "取文件元数据失败: $err"; return null }
        // 先取 "info" 字段，没有再取 "list"
        val rec = toJsonRecords(resp, "info").firstOrNull()
            ?: toJsonRecords(resp, "list").firstOrNull()
        if (rec == null) lastStatus = "取文件元数据响应无 info"
        return rec
    }

    /** 拉 template 拿 bdstoken（Web 模式）。 */
    private fun blockingGetBdstoken(config: BaiduConfig): String {
        val resp = httpGetJson(WEB_TEMPLATE_URL, webHeaders(config.cookie)) ?: return ""
        val err = checkErrno(resp)
        if (err.isNotEmpty()) { lastStatus = "获取 bdstoken 失败: $err"; return "" }
        // {"result":[{"bdstoken":"..."}], ...}
        val result = toJsonRecords(resp, "result")
        if (result.isEmpty()) return ""
        val tk = jsonVal(result[0], "bdstoken")
        // Stored on config only when non-empty, so a later maybeRotate persists it to the session.
        if (tk.isNotEmpty()) config.bdstoken = tk
        return tk
    }

    /** Web 模式列目录（单页 1000 条）。 */
    private fun blockingListDirWeb(config: BaiduConfig, dirId: String, page: Int): List<JSONObject>? {
        if (config.bdstoken.isEmpty()) blockingGetBdstoken(config)
        val url = "https://pan.baidu.com/api/list?dir=${Uri.encode(dirId)}&num=1000&page=$page&desc=1&order=time" +
                "&bdstoken=${Uri.encode(config.bdstoken)}&channel=chunlei&clienttype=0&app_id=250528&web=web"
        val resp = httpGetJson(url, webHeaders(config.cookie)) ?: return null
        val err = checkErrno(resp)
        if (err.isNotEmpty()) { lastStatus = "列目录失败: $err"; return null }
        // A response with no list array yields an empty list, which blockingListDirCore treats as
        // the last page.
        return toJsonRecords(resp, "list")
    }

    /** OAuth 模式列目录（单页）。 */
    private fun blockingListDirOauth(config: BaiduConfig, dirId: String, start: Int, limit: Int): List<JSONObject>? {
        // The token is resolved on every page, so a long walk picks up a token refreshed by the
        // cache mid-way.
        val tk = blockingEnsureToken(config)
        if (tk.isEmpty()) return null
        val url = "$PAN_API_BASE/rest/2.0/xpan/file?method=list&access_token=${Uri.encode(tk)}" +
                "&dir=${Uri.encode(dirId)}&start=$start&limit=$limit&web=web"
        val resp = httpGetJson(url, panHeaders()) ?: return null
        val err = checkErrno(resp)
        if (err.isNotEmpty()) { lastStatus = "列目录失败: $err"; return null }
        return toJsonRecords(resp, "list")
    }

    private fun blockingResolveDirPath(config: BaiduConfig, dirId: String): String {
        if (dirId.isEmpty() || dirId == "/") return "/"
        if (dirId.startsWith("/")) return dirId
        val rec = blockingFetchMetaRecord(config, dirId)
        // Ids without a leading slash are treated as fs_ids and resolved through filemetas; if
        // that fails or has no path, the id itself is used as the dir. Example: "/Movies" passes
        // through, while "12345" becomes the record's path, such as "/Movies/Series".
        return rec?.let { jsonVal(it, "path") }?.takeIf { it.isNotEmpty() } ?: dirId
    }

    // ---------- 解析 ----------

    /** 把百度 file 对象映射成统一 [CloudDriveEntry]；名称依次取 `server_filename`/`filename`/`name`。 */
    private fun toFileEntry(it: JSONObject): CloudDriveEntry? {
        val name = jsonVal(it, "server_filename", "filename", "name")
        val path = jsonVal(it, "path")
        // id 依次取 fs_id / fsid / id
        val id = jsonVal(it, "fs_id", "fsid", "id")
        // A record with neither id nor path can't be opened or listed, so it is dropped; a
        // nameless record is kept with an empty name.
        if (id.isEmpty() && path.isEmpty()) return null
        val isDirRaw = jsonVal(it, "isdir")
        // isdir may arrive as a number or a boolean; jsonVal turns 1 into "1" and true into
        // "true", and both mean a directory.
        val isDir = isDirRaw == "1" || isDirRaw.lowercase() == "true"
        // Parsed as Double so that forms such as "1.5E3" give 1500; negative, NaN or unparsable
        // sizes become 0.
        val size = jsonVal(it, "size").toDoubleOrNull()?.takeIf { !it.isNaN() && it >= 0 }?.toLong() ?: 0L
        return CloudDriveEntry(name, isDir, size, id, path)
    }

    // ---------- HTTP 层 ----------

    private fun panHeaders(): Map<String, String> = mapOf(
        "User-Agent" to "pan.baidu.com",
        "Accept" to "application/json",
    )

    /**
     * Browser-like headers for the web API; the same Cookie and Referer are also added to web-mode
     * dlink downloads.
     */
    private fun webHeaders(cookie: String): Map<String, String> = mapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36",
        "Cookie" to cookie,
        "Referer" to "https://pan.baidu.com/disk/home",
    )

    /** 成功返 JSONObject；HTTP 非 200 返 null 并写 [lastFailure] 可分类详情。 */
    private fun httpGetJson(url: String, headers: Map<String, String>): JSONObject? {
        // Cleared first so that a failure from an earlier request is not reported for this one.
        lastFailure = CloudDriveFailure.None
        return try {
            val req = Request.Builder().url(url).get().apply {
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            // use closes the response on every path, including the early return below.
            http.newCall(req).execute().use { resp ->
                if (resp.code != 200) {
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "HTTP ${resp.code}"
                    return null
                }
                // Trims whitespace and a leading byte-order mark, either of which would make
                // JSONObject reject the body.
                val body = resp.body?.string().orEmpty().trim().removePrefix("\uFEFF")
                // Malformed JSON sets only lastStatus, leaving lastFailure at None.
                try { JSONObject(body) } catch (_: Exception) { lastStatus = "JSON 解析失败"; null }
            }
        } catch (e: Exception) {
            lastStatus = "请求异常: ${e.message ?: e.toString()}"
            null
        }
    }

    /** POST x-www-form-urlencoded，返 JSONObject；非 200 时仍返回解析结果并写 [lastFailure]。 */
    private fun postFormJson(url: String, formBody: String): JSONObject? {
        lastFailure = CloudDriveFailure.None
        return try {
            val req = Request.Builder().url(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", "pan.baidu.com")
                .header("Accept", "application/json")
                .post(formBody.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty().trim().removePrefix("\uFEFF")
                try {
                    JSONObject(body).also {
                        // A non-200 still returns the parsed object so callers can read OAuth
                        // error fields; the status uses the first of error_description, error or
                        // errmsg that is present.
                        if (resp.code != 200) {
                            val desc = jsonVal(it, "error_description", "error", "errmsg")
                            lastFailure = failureFromHttp(resp.code)
                            lastStatus = "HTTP ${resp.code}${if (desc.isNotEmpty()) ": $desc" else ""}"
                        }
                    }
                } catch (_: Exception) {
                    // A body that isn't JSON classifies the HTTP code as a failure, even when the
                    // code was 200.
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "HTTP ${resp.code} 响应非 JSON"
                    null
                }
            }
        } catch (e: Exception) {
            lastStatus = "请求异常: ${e.message ?: e.toString()}"
            null
        }
    }

    private fun jsonVal(obj: JSONObject, vararg keys: String): String {
        for (k in keys) {
            // Returns the first key that is present and not JSON null, as text, so numbers and
            // booleans come back through toString (42 gives "42"); if no key matches, the result
            // is "".
            if (obj.has(k) && !obj.isNull(k)) return obj.get(k).toString()
        }
        return ""
    }

    /** errno 判定：errno 为空或 0 视为成功；否则返回错误描述。 */
    private fun checkErrno(root: JSONObject): String {
        val errno = jsonVal(root, "errno", "error_code", "errorCode")
        // Only a missing errno or the exact text "0" counts as success; errno 2 with no message
        // yields "errno 2".
        if (errno.isEmpty() || errno == "0") return ""
        val msg = jsonVal(root, "errmsg", "error_msg", "errorMsg")
        return if (msg.isNotEmpty()) msg else "errno $errno"
    }

    /** 取出 JSONObject 下顶层数组字段；只保留 object 项。 */
    private fun toJsonRecords(obj: JSONObject, key: String): List<JSONObject> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<JSONObject>(arr.length())
        for (i in 0 until arr.length()) {
            // optJSONObject skips non-object items, so a mixed array keeps only its objects; a
            // missing or non-array key gives an empty list.
            arr.optJSONObject(i)?.let { out.add(it) }
        }
        return out
    }

    private fun parseExpiresIn(data: JSONObject): Long {
        val raw = jsonVal(data, "expires_in").ifBlank { "2592000" }
        val n = raw.toDoubleOrNull()
        // A missing, blank, unparsable, zero or negative value falls back to 2592000 seconds (30
        // days); "7200" gives 7200 and "3600.5" gives 3600.
        return if (n != null && !(n <= 0.0)) n.toLong() else 2592000L
    }

    /**
     * OAuth entries are tied to the app key and refresh token, so two accounts under one app key
     * get separate entries.
     */
    private fun cacheKey(config: BaiduConfig): String =
        if (isBaiduWebMode(config)) "web|${config.cookie}" else "${config.appKey}|${config.refreshToken}"

    companion object {
        private const val PAN_API_BASE = "https://pan.baidu.com"
        private const val OAUTH_TOKEN_URL = "https://openapi.baidu.com/oauth/2.0/token"
        /**
         * A getter rather than a const because Uri.encode runs at call time; the URL is rebuilt on
         * each access.
         */
        private val WEB_TEMPLATE_URL: String
            get() = "https://pan.baidu.com/api/gettemplatevariable?fields=${Uri.encode("[\"bdstoken\"]")}&app_id=250528&clienttype=0&web=web"
        private const val SCOPE = "basic,netdisk"
        private const val OOB_REDIRECT = "oob"
        /**
         * Caps one directory listing at 500 page requests.
         */
        private const val MAX_PAGES = 500
        private const val TOKEN_CACHE_TTL_MS = 30 * 60 * 1000L
        /**
         * The window before expiresAt in which blockingEnsureToken refreshes early and shortens
         * cache entries.
         */
        private const val TOKEN_REFRESH_AHEAD_MS = 10 * 60 * 1000L

        /** 配置（如 token）有变化时推回 session。 */
        private fun CloudDriveSession.maybeRotate(want: BaiduConfig) {
            val asMap = configToMap(want)
            // Map equality ignores key order, so rotate runs only when some value differs, such as
            // a new accessToken or expiresAt; a stored map missing a key, such as bdstoken, always
            // differs and is rewritten in full.
            if (asMap != config) rotate(asMap)
        }
    }
}


const val BAIDU_DEFAULT_APP_KEY = "YOUR_BAIDU_APP_KEY"

const val BAIDU_DEFAULT_SECRET_KEY = "YOUR_BAIDU_SECRET_KEY"

/**
 * The same User-Agent value this service sends to the pan API and on dlink downloads.
 */
const val BAIDU_DOWNLOAD_UA = "pan.baidu.com"

// Web mode is explicit, or implied by a cookie login without an OAuth refresh token.
fun isBaiduWebMode(config: BaiduConfig): Boolean =
    config.authMode.lowercase() == "web" || (config.refreshToken == "" && config.cookie.isNotEmpty())

fun isBaiduNetdiskVideoFile(name: String): Boolean {
    val lower = name.lowercase()
    // Case-insensitive suffix match: the name is lowercased, and each entry of
    // CLOUD_VIDEO_EXTENSIONS is tested with endsWith.
    return CLOUD_VIDEO_EXTENSIONS.any { lower.endsWith(it) }
}

fun parseBaiduConfig(raw: Map<String, String>): BaiduConfig {
    // Blank appKey or secretKey values fall back to the defaults, because ifBlank { null } lets
    // the elvis apply. expiresAt is parsed through Double, so "1.5E3" reads as 1500, and an
    // unparsable value gives 0, meaning unknown expiry.
    var cfg = BaiduConfig(
        name = raw["name"] ?: "",
        dir = raw["dir"] ?: "",
        appKey = (raw["appKey"] ?: "").ifBlank { null } ?: BAIDU_DEFAULT_APP_KEY,
        secretKey = (raw["secretKey"] ?: "").ifBlank { null } ?: BAIDU_DEFAULT_SECRET_KEY,
        accessToken = raw["accessToken"] ?: "",
        refreshToken = raw["refreshToken"] ?: "",
        expiresAt = raw["expiresAt"]?.toDoubleOrNull()?.toLong() ?: 0,
        authMode = (raw["authMode"] ?: "").ifBlank { null } ?: "oauth",
        cookie = raw["cookie"] ?: "",
        bdstoken = raw["bdstoken"] ?: ""
    )
    // A whitespace-only dir collapses to empty.
    if (cfg.dir.isBlank()) cfg = cfg.copy(dir = "")
    // A cookie without a refresh token forces web mode, the same rule isBaiduWebMode applies, and
    // configToMap then writes "web" back on the next rotation.
    if (cfg.refreshToken == "" && cfg.cookie.isNotEmpty()) {
        cfg = cfg.copy(authMode = "web")
    }
    return cfg
}

/**
 * All ten fields are written as strings, expiresAt as its decimal Long text, so parseBaiduConfig
 * reads back the same values.
 */
fun configToMap(config: BaiduConfig): Map<String, String> = linkedMapOf(
    "name" to config.name,
    "dir" to config.dir,
    "appKey" to config.appKey,
    "secretKey" to config.secretKey,
    "accessToken" to config.accessToken,
    "refreshToken" to config.refreshToken,
    "expiresAt" to config.expiresAt.toString(),
    "authMode" to config.authMode,
    "cookie" to config.cookie,
    "bdstoken" to config.bdstoken
)

private const val OAUTH_BASE = "https://openapi.baidu.com"

private const val PAN_BASE = "https://pan.baidu.com"

private const val REDIRECT_URI = "oob"

private const val SCOPE = "basic,netdisk"

private const val TOKEN_TTL_MS = 30 * 60L * 1000

private const val WEB_APP_ID = "YOUR_BAIDU_WEB_APP_ID"

private const val BROWSER_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

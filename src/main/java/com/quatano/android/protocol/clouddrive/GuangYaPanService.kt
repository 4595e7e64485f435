/*
 * Talks to a cloud drive over HTTPS. An SMS login on the account server obtains tokens, and the
 * API server then lists folders and returns direct download links that are streamed with Range
 * requests. Login must run in order on one instance (captcha token, sendSmsCode, verifySmsCode,
 * signin) because the verification id, token and code pass between these calls in private fields.
 * Tokens are written into the GuangYaPanConfig passed in. Every request goes through
 * blockingPostJson, which records its outcome in lastStatus and lastFailure. Session-based methods
 * rebuild a config from the session map on each call and save changed tokens back with
 * maybeRotate.
 */
package com.quatano.android.protocol.clouddrive

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * 光鸭云盘 REST 接口：
 *  - 刷新验证码 init ： POST account.guangyapan.com/v1/shield/captcha/init
 *  - 发送验证码    ： POST account.guangyapan.com/v1/auth/verification
 *  - 校验验证码    ： POST account.guangyapan.com/v1/auth/verification/verify
 *  - 登录         ： POST account.guangyapan.com/v1/auth/signin
 *  - 刷新 token    ： POST account.guangyapan.com/v1/auth/token
 *  - 列目录/播放链  ： POST api.guangyapan.com/nd.bizuserres.s/v1/get_res_download_url
 *    + userres/v1/file/get_file_list
 *  - account 请求携带 X-Device-Sign: wdi10.${deviceID}xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx
 */
class GuangYaPanService(private val http: OkHttpClient) : CloudDriveAdapter {

    override val protocol = "GuangYaPan"
    override val displayName = "光鸭云盘"

    // 最近一次操作的状态文本与失败类型
    @Volatile override var lastStatus: String = ""
    /**
     * lastFailure is reset to None at the start of every blockingPostJson, so it reflects only the
     * most recent request; lastStatus holds whatever text the last failing or succeeding step
     * wrote.
     */
    @Volatile override var lastFailure: CloudDriveFailure = CloudDriveFailure.None

    // ── 短信登录流程的内存态（不持久化） ──
    private var lastVerificationId = ""
    /**
     * These three values carry the SMS flow between calls: sendSmsCode sets the verification id,
     * verifySmsCode sets the token and the code, and signin needs both; they are kept only in this
     * instance, so the calls must share one service object.
     */
    private var lastVerificationToken = ""
    private var lastSmsCode = ""

    // ── 两套 HTTP 客户端：JSON 接口与 Range 流读 ──
    private val jsonClient: OkHttpClient by lazy {
        // Both clients are built from the shared http client with newBuilder, so they keep its
        // configuration; JSON calls get 15 s to connect and 20 s to read.
        http.newBuilder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build() }
    private val rangeClient: OkHttpClient by lazy {
        // Range streaming gets 30 s to connect and 60 s per read, since the caller reads the body
        // after blockingOpenRange returns.
        http.newBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build() }

    /** 按扩展名判定视频文件 */
    override fun isVideoFile(name: String): Boolean {
        // Lowercasing the name makes the suffix test case-insensitive, provided the entries in
        // CLOUD_VIDEO_EXTENSIONS are lowercase.
        val lc = name.lowercase()
        return CLOUD_VIDEO_EXTENSIONS.any { lc.endsWith(it) }
    }

    // ── 类型化 API（直接传 GuangYaPanConfig）──

    suspend fun refreshCaptchaToken(config: GuangYaPanConfig): Boolean = withContext(Dispatchers.IO) { blockingRefreshCaptchaToken(config) }
    suspend fun sendSmsCode(config: GuangYaPanConfig): Boolean = withContext(Dispatchers.IO) { blockingSendSmsCode(config) }
    suspend fun verifySmsCode(config: GuangYaPanConfig, code: String): Boolean = withContext(Dispatchers.IO) { blockingVerifySmsCode(config, code) }
    suspend fun signin(config: GuangYaPanConfig): Boolean = withContext(Dispatchers.IO) { blockingSignin(config) }
    suspend fun refreshAccessToken(config: GuangYaPanConfig): Boolean = withContext(Dispatchers.IO) { blockingRefreshAccessToken(config) }
    suspend fun testConnectionTyped(config: GuangYaPanConfig): Boolean = withContext(Dispatchers.IO) { blockingTestConnection(config) }
    /**
     * A failed listing (null) is turned into an empty list, so here a failure looks like an empty
     * folder and only lastStatus tells them apart.
     */
    suspend fun listDirTyped(config: GuangYaPanConfig, fileId: String): List<CloudDriveEntry> = withContext(Dispatchers.IO) { blockingListDir(config, fileId) ?: emptyList() }
    suspend fun scanRecursive(config: GuangYaPanConfig, fileId: String, depth: Int = 0,
                              onFileFound: (suspend (GuangYaPanVideoRef) -> Unit)? = null): List<GuangYaPanVideoRef> = withContext(Dispatchers.IO) {
        val found = mutableListOf<GuangYaPanVideoRef>()
        // The root is depth 0, so folders down to depth 10 are listed and a call at depth 11
        // returns an empty list.
        if (depth > 10) return@withContext found
        // A folder that cannot be listed contributes nothing, and the scan goes on with its
        // siblings.
        val entries = blockingListDir(config, fileId) ?: return@withContext found
        for (e in entries) {
            // Each subfolder waits 20 ms before it is listed, which spaces out requests; its
            // results are merged depth-first, in listing order.
            if (e.isDirectory) { kotlinx.coroutines.delay(20); found.addAll(scanRecursive(config, e.id, depth + 1, onFileFound)) }
            else if (isVideoFile(e.name)) {
                val ref = GuangYaPanVideoRef(e.id, e.name, e.size, "guangya://fileid/${e.id}")
                // The callback runs as each video is found, before the scan finishes, so results
                // can be handled while deeper folders are still being listed.
                found.add(ref); onFileFound?.invoke(ref)
            }
        }
        found
    }
    suspend fun getDownloadUrl(config: GuangYaPanConfig, fileId: String): String = withContext(Dispatchers.IO) { blockingGetDownloadUrl(config, fileId) }

    // ── 协议接口（对齐 CloudDriveAdapter） ──
    override suspend fun testConnection(session: CloudDriveSession): Boolean = withContext(Dispatchers.IO) {
        // The config is parsed from the session on every call. maybeRotate then saves any token
        // refreshed during the call, or a device id generated by the parse, so the next parse sees
        // it.
        val cfg = parseGuangYaPanConfig(session.config)
        val ok = blockingTestConnection(cfg)
        maybeRotate(session, cfg)
        ok
    }

    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? =
        withContext(Dispatchers.IO) {
            val cfg = parseGuangYaPanConfig(session.config)
            val list = blockingListDir(cfg, dirId)
            maybeRotate(session, cfg)
            list
        }

    /**
     * This method blocks the calling thread. On success it returns an open response that the
     * caller must close; on any failure it returns null with lastStatus set.
     */
    override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
        val cfg = parseGuangYaPanConfig(session.config)
        val dl = blockingGetDownloadUrl(cfg, fileId)
        // 取直链可能刷新了 token，写回 session
        maybeRotate(session, cfg)
        if (dl.isEmpty()) {
            lastStatus = "获取下载直链失败: $lastStatus"
            return null
        }
        // An end of -1 means the range is open-ended: start 100 with end -1 gives "bytes=100-",
        // and start 0 with end 499 gives "bytes=0-499".
        val rangeHeader = if (end == -1L) "bytes=${start}-" else "bytes=${start}-${end}"
        return try {
            val req = Request.Builder().url(dl)
                .header("Range", rangeHeader)
                .header("Accept", "*/*")
                .get().build()
            val resp = rangeClient.newCall(req).execute()
            // 200 is accepted alongside 206 because a server may ignore Range and send the whole
            // file. Any other code closes the response so its connection is released.
            if (resp.code == 200 || resp.code == 206) resp else {
                lastFailure = failureFromHttp(resp.code)
                lastStatus = "range HTTP ${resp.code}"
                resp.close(); null
            }
        } catch (e: Exception) { lastStatus = "range err ${e.message}"; null }
    }

    // ── 底层实现 ──

    private fun blockingRefreshCaptchaToken(config: GuangYaPanConfig): Boolean {
        // The normalized phone, for example "+86 " followed by the 11 digits, is repeated under
        // three meta keys.
        val phone = normalizePhoneE164(config.phoneNumber)
        val meta = JSONObject().put("username", phone).put("phone_number", phone).put("VERIFICATION_PHONE", phone)
        // The action field names the request that the captcha token will cover, which is the
        // send-code POST below.
        val body = JSONObject().put("client_id", config.clientId).put("action", "POST:/v1/auth/verification")
            .put("device_id", config.deviceId).put("meta", meta)
        val json = blockingPostJson("https://account.guangyapan.com", "/v1/shield/captcha/init",
            { accountHeaders(it, config.clientId, config.deviceId, "") }, body.toString())
        // hasError is true both for a null response (HTTP or parse failure) and for a body that
        // has any error or message field.
        if (hasError(json)) { lastStatus = "captcha init 失败: ${errText(json)}"; return false }
        // Keys are matched case-insensitively; the second name also covers a spelling without the
        // underscore.
        val token = jsonVal(json, "captcha_token", "captchatoken")
        if (token.isEmpty()) { lastStatus = "captcha init 响应无 token"; return false }
        // The token is stored on the config, so sendSmsCode and any later call that uses this
        // config send it.
        config.captchaToken = token
        lastStatus = "captcha token OK"
        return true
    }

    private fun blockingSendSmsCode(config: GuangYaPanConfig): Boolean {
        // A captcha token is fetched first only when none is stored; if that fails, the send stops
        // with the captcha status left in lastStatus.
        if (config.captchaToken.isEmpty()) {
            if (!blockingRefreshCaptchaToken(config)) return false
        }
        // This body carries phoneNumber exactly as stored, while captcha init and signin send the
        // normalized form.
        val body = JSONObject().put("phone_number", config.phoneNumber).put("target", "ANY")
            .put("client_id", config.clientId).toString()
        var json = blockingPostJson("https://account.guangyapan.com", "/v1/auth/verification",
            { accountHeaders(it, config.clientId, config.deviceId, config.captchaToken) }, body)
        if (hasError(json)) {
            // The error text is lowercased so the substring checks below ignore case; it comes
            // from whichever error-like key jsonVal finds first.
            val errAll = listOfNotNull(json).joinToString("|") {
                jsonVal(it, "error", "error_desc", "errordesc", "message").lowercase()
            }
            // captcha token 失效时刷新后重发一次
            if (errAll.contains("captcha_invalid") || errAll.contains("captcha_token expired")) {
                if (blockingRefreshCaptchaToken(config)) {
                    json = blockingPostJson("https://account.guangyapan.com", "/v1/auth/verification",
                        { accountHeaders(it, config.clientId, config.deviceId, config.captchaToken) }, body)
                }
            }
        }
        if (hasError(json)) { lastStatus = "发送验证码失败: ${errText(json)}"; return false }
        // The verification id is kept only in memory; verifySmsCode refuses to run until it is
        // set.
        val vid = jsonVal(json, "verification_id", "verificationid")
        if (vid.isEmpty()) { lastStatus = "send_code 响应无 VerificationID"; return false }
        lastVerificationId = vid
        lastStatus = "验证码已发送"
        return true
    }

    private fun blockingVerifySmsCode(config: GuangYaPanConfig, code: String): Boolean {
        // This requires a successful sendSmsCode on this same instance.
        if (lastVerificationId.isEmpty()) { lastStatus = "请先发送验证码"; return false }
        val body = JSONObject().put("verification_id", lastVerificationId).put("verification_code", code)
            .put("client_id", config.clientId).toString()
        // An empty captcha argument makes accountHeaders leave out X-Captcha-Token.
        val json = blockingPostJson("https://account.guangyapan.com", "/v1/auth/verification/verify",
            { accountHeaders(it, config.clientId, config.deviceId, "") }, body)
        if (hasError(json)) { lastStatus = "验证码校验失败: ${errText(json)}"; return false }
        val token = jsonVal(json, "verification_token", "verificationtoken")
        if (token.isEmpty()) { lastStatus = "verify 响应无 VerificationToken"; return false }
        lastVerificationToken = token
        // The code is kept because signin sends it again together with the verification token.
        lastSmsCode = code
        lastStatus = "验证码校验通过"
        return true
    }

    private fun blockingSignin(config: GuangYaPanConfig): Boolean {
        // This requires a successful verifySmsCode on this same instance.
        if (lastVerificationToken.isEmpty()) { lastStatus = "请先校验验证码"; return false }
        // The username is the normalized phone, so a bare 11-digit number n is sent as "+86 n".
        val body = JSONObject().put("verification_code", lastSmsCode).put("verification_token", lastVerificationToken)
            .put("username", normalizePhoneE164(config.phoneNumber)).put("client_id", config.clientId).toString()
        val json = blockingPostJson("https://account.guangyapan.com", "/v1/auth/signin",
            { accountHeaders(it, config.clientId, config.deviceId, "") }, body)
        if (hasError(json)) { lastStatus = "登录失败: ${errText(json)}"; return false }
        val access = jsonVal(json, "access_token", "accesstoken")
        if (access.isEmpty()) { lastStatus = "signin 响应无 AccessToken"; return false }
        val refresh = jsonVal(json, "refresh_token", "refreshtoken")
        config.accessToken = access
        // A response without a refresh token keeps the previous one instead of clearing it.
        if (refresh.isNotEmpty()) config.refreshToken = refresh
        lastStatus = "登录成功"
        return true
    }

    private fun blockingRefreshAccessToken(config: GuangYaPanConfig): Boolean {
        // With no refresh token there is nothing to exchange, so this returns false without making
        // a request.
        if (config.refreshToken.isEmpty()) { lastStatus = "无 RefreshToken"; return false }
        val body = JSONObject().put("client_id", config.clientId).put("grant_type", "refresh_token")
            .put("refresh_token", config.refreshToken).toString()
        val json = blockingPostJson("https://account.guangyapan.com", "/v1/auth/token",
            { accountHeaders(it, config.clientId, config.deviceId, "") }, body)
        if (hasError(json)) { lastStatus = "刷新 token 失败: ${errText(json)}"; return false }
        val access = jsonVal(json, "access_token", "accesstoken")
        if (access.isEmpty()) { lastStatus = "token 响应无 AccessToken"; return false }
        val refresh = jsonVal(json, "refresh_token", "refreshtoken")
        config.accessToken = access
        if (refresh.isNotEmpty()) config.refreshToken = refresh
        lastStatus = "token 已刷新"
        return true
    }

    /** 确保有有效 access token；有 refresh 则尝试刷新 */
    private fun blockingEnsureToken(config: GuangYaPanConfig): String {
        // A non-empty access token is returned as it is, with no expiry check. An expired token
        // only shows up when a request fails, and the callers then refresh and retry.
        if (config.accessToken.isNotEmpty()) return config.accessToken
        // A refresh is tried only when the access token is empty; an empty result means neither
        // token could be used.
        if (config.refreshToken.isNotEmpty() && blockingRefreshAccessToken(config)) return config.accessToken
        return ""
    }

    private fun blockingTestConnection(config: GuangYaPanConfig): Boolean {
        // Lists the configured folder so the stored token is checked by the server.
        val token = blockingEnsureToken(config)
        if (token.isEmpty()) { lastStatus = "无有效 token（请重新短信登录）"; return false }
        // A listing failure leaves lastStatus as the HTTP layer set it, so the caller sees the
        // server's reason.
        if (blockingListDir(config, config.dir) == null) return false
        lastStatus = "连接正常"
        return true
    }

    private fun blockingListDir(config: GuangYaPanConfig, fileId: String, page: Int = 0): List<CloudDriveEntry>? {
        val token = blockingEnsureToken(config)
        if (token.isEmpty()) { lastStatus = "无有效 token（请重新短信登录）"; return null }
        // Pages of up to 100 entries, from page 0; a full page asks for the next one.
        val body = JSONObject().put("parentId", fileId).put("page", page).put("pageSize", 100)
            .put("orderBy", 3).put("sortType", 1).put("fileTypes", JSONArray())
        var resp = blockingPostJson("https://api.guangyapan.com", "/userres/v1/file/get_file_list",
            { apiHeaders(it, config.deviceId, token) }, body.toString())
        // A failed listing may come from an expired access token; refresh and retry once.
        if (resp == null && config.refreshToken.isNotEmpty() && blockingRefreshAccessToken(config)) {
            // The retry sends config.accessToken, the freshly refreshed value, not the token
            // captured above.
            resp = blockingPostJson("https://api.guangyapan.com", "/userres/v1/file/get_file_list",
                { apiHeaders(it, config.deviceId, config.accessToken) }, body.toString())
        }
        // A null here, after any retry, is a failure. A response without a data object gives an
        // empty list instead, which callers see as success.
        val json = resp ?: return null
        val out = mutableListOf<CloudDriveEntry>()
        val data = getSubObject(json, "data") ?: return out
        // Paging example: with 250 entries, pages 0 and 1 return 100 each and page 2 returns 50,
        // which ends the recursion. An exact multiple of 100 costs one more request for an empty
        // page.
        val items = getArrayField(data, "list")
        for (item in items) {
            // Each field accepts a snake_case, a joined or a short key; items without any id are
            // skipped.
            val id = jsonVal(item, "file_id", "fileid", "id")
            if (id.isEmpty()) continue
            val name = jsonVal(item, "file_name", "filename", "name")
            val rt = jsonVal(item, "res_type", "restype", "type")
            // A res_type of "2", "folder" or "dir" marks a directory; anything else, including a
            // missing type, is a file.
            val isDir = rt == "2" || rt == "folder" || rt == "dir"
            // A missing or non-numeric size becomes 0, and a negative size is clamped to 0.
            val size = jsonVal(item, "file_size", "filesize", "size").toLongOrNull() ?: 0L
            // The path joins the parent id and the child id: parent "abc" and id "x1" give
            // "abc/x1", and an empty parent gives "/x1".
            out += CloudDriveEntry(
                name, isDir, size.coerceAtLeast(0L),
                id,
                "${if (fileId.isNotEmpty()) "$fileId/" else "/"}$id"
            )
        }
        // A later page that fails keeps the entries already collected.
        return if (items.size < 100) out else out + blockingListDir(config, fileId, page + 1).orEmpty()
    }

    /** 取直链；为空且有 refreshToken 时刷新 token 后重试一次 */
    private fun blockingGetDownloadUrl(config: GuangYaPanConfig, fileId: String): String {
        // Without a token no request is made, and "" is returned with lastStatus left from the
        // refresh attempt.
        val token = blockingEnsureToken(config)
        if (token.isEmpty()) return ""
        val url = blockingFetchDownloadUrl(config, token, fileId)
        if (url.isNotEmpty()) return url
        // An empty URL may come from an expired access token, so one refresh and retry follows; a
        // second empty result is returned as it is.
        if (config.refreshToken.isNotEmpty() && blockingRefreshAccessToken(config)) {
            return blockingFetchDownloadUrl(config, config.accessToken, fileId)
        }
        return url
    }

    private fun blockingFetchDownloadUrl(config: GuangYaPanConfig, token: String, fileId: String): String {
        val body = JSONObject().put("fileId", fileId).toString()
        val json = blockingPostJson("https://api.guangyapan.com", "/nd.bizuserres.s/v1/get_res_download_url",
            { apiHeaders(it, config.deviceId, token) }, body) ?: return ""
        // 依次尝试：根 signed_url → data 段 → 根 download_url
        var url = jsonVal(json, "signed_url", "signedurl")
        // The data object is searched only when the root has no signed URL; within it, a signed
        // URL or a download URL or a plain "url" key is accepted.
        if (url.isEmpty()) {
            val dataUrl = getSubObject(json, "data")?.let { d ->
                jsonVal(d, "signed_url", "signedurl", "download_url", "downloadurl", "url")
            } ?: ""
            url = url.ifEmpty { dataUrl }
        }
        // The last fallback is a download URL key at the root of the response.
        if (url.isEmpty()) url = jsonVal(json, "download_url", "downloadurl")
        // An empty result is reported only through lastStatus; callers check for "" and add their
        // own prefix, as blockingOpenRange does.
        if (url.isEmpty()) lastStatus = "直链响应无 signedURL"
        return url
    }

    // ── 通用 HTTP（POST JSON） ──

    private fun blockingPostJson(baseUrl: String, path: String,
                                 applyHeaders: (Request.Builder) -> Unit, jsonBody: String): JSONObject? {
        // The reset stops a failure left from an earlier call from showing up here; an exception
        // leaves lastFailure at None and sets only lastStatus.
        lastFailure = CloudDriveFailure.None
        return try {
            // apply(applyHeaders) lets each caller choose account or API headers, with or without
            // a captcha token or bearer token.
            val req = Request.Builder().url(baseUrl + path).apply(applyHeaders)
                .post(jsonBody.toRequestBody("application/json".toMediaType())).build()
            // use closes the response on every path, including the early return for a non-200
            // code.
            jsonClient.newCall(req).execute().use { resp ->
                if (resp.code != 200) { lastFailure = failureFromHttp(resp.code); lastStatus = "HTTP ${resp.code}"; return null }
                // A leading byte-order mark is removed so JSONObject can parse the text. An empty
                // or non-JSON body throws, and the catch below turns that into null.
                val text = (resp.body?.string() ?: "").trim().removePrefix("\uFEFF")
                JSONObject(text)
            }
        } catch (e: Exception) { lastStatus = "POST $path 异常 ${e.message}"; null }
    }

    /**
     * Treating null as an error lets callers make a single check after blockingPostJson.
     */
    private fun hasError(json: JSONObject?): Boolean = json == null ||
        jsonVal(json, "error", "error_desc", "errordesc", "message").isNotEmpty()

    /**
     * When there is no JSON, the status blockingPostJson already wrote, such as "HTTP 401",
     * becomes the error text.
     */
    private fun errText(json: JSONObject?): String = json?.let {
        jsonVal(it, "error_desc", "errordesc", "message", "error")
    } ?: lastStatus

    // ── JSON 大小写无关取字段（多名尝试） ──

    /** 取值为字符串：null 与 JSONObject.NULL 为空串，其余取 toString()。 */
    private fun valueAsString(v: Any?): String = when {
        // A JSON null also maps to "", so a null field counts as missing.
        v == null || v == JSONObject.NULL -> ""
        v is JSONObject || v is JSONArray -> v.toString()
        else -> v.toString()
    }

    /**
     * The loop walks the object's keys, not the wanted names, so when several wanted names are
     * present the first matching key in the object's iteration order wins. Both sides are
     * lowercased before they are compared.
     */
    private fun jsonVal(obj: JSONObject?, vararg keys: String): String {
        if (obj == null) return ""
        for (k in obj.keys()) {
            val lk = k.lowercase()
            for (want in keys) if (lk == want.lowercase()) return valueAsString(obj.opt(k))
        }
        return ""
    }

    /**
     * The match ignores case like jsonVal; if the matching key's value is not an object, the
     * result is null and no other key is tried.
     */
    private fun getSubObject(obj: JSONObject, vararg logicalNames: String): JSONObject? {
        for (k in obj.keys()) {
            val lk = k.lowercase()
            for (want in logicalNames) if (lk == want.lowercase()) {
                return obj.opt(k) as? JSONObject
            }
        }
        return null
    }

    /**
     * A matching key whose value is not an array gives an empty list, and array elements that are
     * not objects are dropped.
     */
    private fun getArrayField(obj: JSONObject, vararg logicalNames: String): List<JSONObject> {
        for (k in obj.keys()) {
            val lk = k.lowercase()
            for (want in logicalNames) if (lk == want.lowercase()) {
                val arr = obj.opt(k) as? JSONArray ?: return emptyList()
                return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }
        }
        return emptyList()
    }

    // ── HTTP header / deviceID 签名 ──

    /** 设备签名：固定前缀 + deviceId + 固定后缀 */
    private fun deviceSign(deviceID: String): String = "wdi10.${deviceID}xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"

    /**
     * Every account request carries the same fixed device and SDK headers plus the client and
     * device ids; passing "" leaves out the captcha header.
     */
    private fun accountHeaders(builder: Request.Builder, clientId: String, deviceId: String, captchaToken: String) {
        builder.header("Accept", "application/json, text/plain, */*")
        builder.header("Content-Type", "application/json")
        builder.header("X-Device-Model", "chrome%2F147.0.0.0")
        builder.header("X-Device-Name", "PC-Chrome")
        builder.header("X-Device-Sign", deviceSign(deviceId))
        builder.header("X-Net-Work-Type", "NONE")
        builder.header("X-OS-Version", "MacIntel")
        builder.header("X-Platform-Version", "1")
        builder.header("X-Protocol-Version", "301")
        builder.header("X-Provider-Name", "NONE")
        builder.header("X-SDK-Version", "9.0.2")
        builder.header("X-Client-Id", clientId)
        builder.header("X-Client-Version", "0.0.1")
        builder.header("X-Device-Id", deviceId)
        if (captchaToken.isNotEmpty()) builder.header("X-Captcha-Token", captchaToken)
    }

    /**
     * API requests send the device id as Did and the access token as a Bearer Authorization
     * header; an empty token leaves out Authorization.
     */
    private fun apiHeaders(builder: Request.Builder, deviceId: String, token: String) {
        builder.header("Accept", "application/json, text/plain, */*")
        builder.header("Content-Type", "application/json")
        builder.header("Did", deviceId)
        builder.header("Dt", "4")
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
    }

    // ── GuangYaPanConfig → session map ──

    fun configToMap(cfg: GuangYaPanConfig): Map<String, String> = mapOf(
        "name" to cfg.name, "dir" to cfg.dir,
        "phoneNumber" to cfg.phoneNumber, "clientId" to cfg.clientId,
        "deviceId" to cfg.deviceId,
        "accessToken" to cfg.accessToken, "refreshToken" to cfg.refreshToken,
        "captchaToken" to cfg.captchaToken
    )

    /**
     * accessToken / refreshToken / deviceId / captchaToken 任一与 session 中的值不同时，
     * 把 config 整体写回 session；全部相同则不触发 rotate。
     */
    internal fun maybeRotate(session: CloudDriveSession, cfg: GuangYaPanConfig) {
        // Only the four fields the service can change are compared, so an unchanged call writes
        // nothing to the session.
        if (cfg.accessToken != session.opt("accessToken") ||
            cfg.refreshToken != session.opt("refreshToken") ||
            cfg.deviceId != session.opt("deviceId") ||
            cfg.captchaToken != session.opt("captchaToken")) {
            // The whole map is written, with all eight keys under the camelCase names that
            // parseGuangYaPanConfig reads first.
            session.rotate(configToMap(cfg))
        }
    }
}


private const val ACCOUNT_BASE = "https://account.guangyapan.com"
private const val API_BASE = "https://api.guangyapan.com"
private const val DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID"

/**
 * Each of the 32 characters is drawn from the 16 lowercase hex digits with Math.random, giving a
 * 32-character hex device id.
 */
fun genDeviceId(): String {
    val chars = "0123456789abcdef"
    return buildString(32) {
        repeat(32) {
            // Math.random returns a value in [0, 1), so the index falls in 0..15 and stays inside
            // the 16-character table.
            append(chars[(Math.random() * chars.length).toInt()])
        }
    }
}

private fun isAllDigits(s: String): Boolean = s.all { it in '0'..'9' }

/**
 * Spaces are removed first. "+86" followed by digits becomes "+86 " plus the digits, a bare
 * 11-digit number n becomes "+86 n", and any other input is returned unchanged.
 */
fun normalizePhoneE164(phone: String): String {
    val t = phone.trim().replace(" ", "")
    if (t.isEmpty()) return t
    if (t.startsWith("+")) {
        // "+86" on its own (length 3) is returned unchanged; an input that already has "+86 " with
        // a space gives the same result, since spaces were removed above.
        if (t.startsWith("+86") && t.length > 3) {
            return "+86 ${t.substring(3)}"
        }
        return t
    }
    if (t.length == 11 && isAllDigits(t)) {
        return "+86 $t"
    }
    return t
}

// Each key falls back to its alternative spelling when missing or empty.
fun parseGuangYaPanConfig(raw: Map<String, String>): GuangYaPanConfig {
    val c = GuangYaPanConfig()
    c.name = raw["name"].orEmpty().ifEmpty { raw["Name"].orEmpty() }
    c.dir = raw["dir"].orEmpty().ifEmpty { raw["rootFileId"].orEmpty() }.ifEmpty { raw["RootFileId"].orEmpty() }
    c.phoneNumber = raw["phoneNumber"].orEmpty().ifEmpty { raw["PhoneNumber"].orEmpty() }
    // clientId tries both spellings and then falls back to DEFAULT_CLIENT_ID.
    c.clientId = raw["clientId"].orEmpty().ifEmpty { raw["ClientID"].orEmpty() }.ifEmpty { DEFAULT_CLIENT_ID }
    c.deviceId = raw["deviceId"].orEmpty().ifEmpty { raw["DeviceID"].orEmpty() }
    c.accessToken = raw["accessToken"].orEmpty().ifEmpty { raw["AccessToken"].orEmpty() }
    c.refreshToken = raw["refreshToken"].orEmpty().ifEmpty { raw["RefreshToken"].orEmpty() }
    c.captchaToken = raw["captchaToken"].orEmpty().ifEmpty { raw["CaptchaToken"].orEmpty() }
    if (c.clientId.isEmpty()) c.clientId = DEFAULT_CLIENT_ID
    // A missing device id is generated on each parse; the session methods save it back through
    // maybeRotate, so later parses reuse the same id.
    if (c.deviceId.isEmpty()) c.deviceId = genDeviceId()
    return c
}

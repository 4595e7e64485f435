/*
 * Talks to the cloud.189.cn web endpoints through the shared OkHttpClient, sending the stored
 * cookie, to list folders, find download addresses and stream byte ranges for the cloud drive
 * adapter. Adapter entry points parse the raw session map into a TianyiConfig. Every JSON request
 * then goes through getString, which adds Accept, Referer, User-Agent and Cookie headers and turns
 * any exception into an empty body. Range reads first resolve a fileDownloadUrl through
 * getFileInfo and then request that address with a Range header. lastStatus and lastFailure are
 * shared volatile fields that each call overwrites, so they describe only the latest operation,
 * and suspend entry points run the blocking work on Dispatchers.IO.
 */
package com.quatano.android.protocol.clouddrive

import android.net.Uri
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 天翼云盘（cloud.189.cn）：使用 Cookie 访问网页接口。
 *
 * 下载地址两步：getFileInfo → fileDownloadUrl。
 */
class TianyiCloudService(private val http: OkHttpClient) : CloudDriveAdapter {
    override val protocol: String = "Tianyi"
    override val displayName: String = ""

    /**
     * Empty text is written on success and also on some failures, such as a listing page that
     * fails to parse, so an empty value alone does not prove success.
     */
    @Volatile override var lastStatus = ""
    @Volatile override var lastFailure = CloudDriveFailure.None

    data class TianyiConfig(
        val name: String = "",
        val dir: String = "",
        val cookie: String = "",
        val ua: String = "",
        val account: String = "",
    )

    /**
     * Matched as case-insensitive substrings of the response code, so any code that contains one
     * of these names counts as an auth error.
     */
    private val AUTH_ERROR_CODES = listOf(
        "InvalidSessionKey", "SessionKeyInvalid", "SessionExpired", "TokenExpired",
        "NotLogin", "NotLoggedIn", "UserNotLogin", "LoginExpired",
        "AuthenticationFailed", "CookieInvalid", "InvalidCookie", "Unauthorized",
    )

    /**
     * An empty code skips the list check. The text check looks for fixed lowercase phrases, and
     * blockingDownloadUrl calls this a second time with the whole response body as the text.
     */
    private fun isAuthError(code: String, text: String): Boolean {
        if (code.isNotEmpty() && AUTH_ERROR_CODES.any { code.contains(it, true) }) return true
        val lower = text.lowercase()
        return lower.contains("cookieusersession") || lower.contains("session is null or invalid") ||
            lower.contains("not logged in") || lower.contains("login expired")
    }

    // MARK: - 构造

    override fun isVideoFile(name: String): Boolean =
        CLOUD_VIDEO_EXTENSIONS.any { name.lowercase().endsWith(it) }

    /**
     * A blank ua falls back to TIANYI_PLAY_UA, then " (KHTML, like Gecko)" is removed, so
     * "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120" becomes "AppleWebKit/537.36 Chrome/120".
     */
    private fun uaOf(cfg: TianyiConfig): String =
        cfg.ua.trim().ifEmpty { TIANYI_PLAY_UA }.replace(" (KHTML, like Gecko)", "")

    /**
     * There are three outcomes: with no cookie it returns false without any request, a non-empty
     * root listing returns true, and otherwise the user info body must contain "sessionkey". That
     * last check lets an account with an empty root still pass.
     */
    override suspend fun testConnection(session: CloudDriveSession): Boolean = withIO {
        val cfg = parseTianyiConfig(session.config)
        if (cfg.cookie.isEmpty()) {
            lastStatus = "无 Cookie（未登录）"
            return@withIO false
        }
        val entries = blockingListEntries(cfg, TIANYI_ROOT_ID)
        if (entries != null && entries.isNotEmpty()) {
            lastStatus = ""
            return@withIO true
        }
        val body = getString("$WEB_BASE/v2/getUserBriefInfo.action?noCache=${noCache()}", cfg)
        val ok = body.isNotEmpty() && body.lowercase().contains("sessionkey")
        lastStatus = if (ok) "" else "连接失败（Cookie 可能失效）"
        ok
    }

    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? = withIO {
        blockingListEntries(parseTianyiConfig(session.config), dirId)
    }

    // MARK: - 类型化便捷入口

    suspend fun listEntriesTyped(cfg: TianyiConfig, folderId: String): List<CloudDriveEntry> = withIO {
        blockingListEntries(cfg, folderId) ?: emptyList()
    }

    /**
     * Returns the first non-empty value among these keys, in this order. An empty or non-JSON body
     * gives "", and numeric values come back as their decimal text through jsonVal.
     */
    suspend fun getAccount(cfg: TianyiConfig): String = withIO {
        val body = getString("$WEB_BASE/v2/getUserBriefInfo.action?noCache=${noCache()}", cfg)
        if (body.isEmpty()) return@withIO ""
        try {
            val obj = JSONObject(body)
            for (k in listOf("account", "loginName", "userName", "nickName",
                "phone", "mobile", "email", "userAccount")) {
                val v = jsonVal(obj, k)
                if (v.isNotEmpty()) return@withIO v
            }
            ""
        } catch (_: Exception) {
            ""
        }
    }

    suspend fun getDownloadUrl(cfg: TianyiConfig, fileId: String): String = withIO {
        blockingDownloadUrl(cfg, fileId)
    }

    /**
     * Three sources are tried in order, and a value counts only if it is positive and differs from
     * fallback. Example: with fallback 1000, if the portal returns 1000 and the open endpoint
     * returns 0, a probe of 2000000 is returned. The probe step also overwrites lastFailure and
     * lastStatus through blockingDownloadUrl.
     */
    override suspend fun getAuthoritativeSize(
        session: CloudDriveSession,
        fileId: String,
        fallback: Long,
    ): Long = withIO {
        val cfg = parseTianyiConfig(session.config)
        val encoded = Uri.encode(fileId)

        try {
            val body = getString("$WEB_BASE/api/portal/getFileInfo.action?fileId=$encoded&noCache=${noCache()}", cfg)
            val n = tryParseSizeFromBody(body)
            if (n > 0 && n != fallback) return@withIO n
        } catch (_: Exception) {}

        try {
            val body = getString("$WEB_BASE/api/open/file/getFileInfo.action?fileId=$encoded&noCache=${noCache()}", cfg)
            val n = tryParseSizeFromBody(body)
            if (n > 0 && n != fallback) return@withIO n
        } catch (_: Exception) {}

        try {
            val urlStr = blockingDownloadUrl(cfg, fileId)
            if (urlStr.isNotEmpty()) {
                val probed = contentLengthOf(urlStr, cfg)
                // Probe results of 65536 bytes or less are ignored and the fallback is kept.
                if (probed > 65536 && probed != fallback) return@withIO probed
            }
        } catch (_: Exception) {}

        fallback
    }

    /** 先取下载地址，再按 Range 打开数据流。 */
    override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
        // The returned Response is open, and the caller must close it.
        return blockingOpenRange(parseTianyiConfig(session.config), fileId, start, end)
    }

    /**
     * Loads the whole range into memory. Returns null when the range could not be opened or the
     * response has no body.
     */
    suspend fun downloadRange(config: Map<String, String>, fileId: String, start: Long, end: Long): ByteArray? = withIO {
        blockingDownloadRange(parseTianyiConfig(config), fileId, start, end)
    }

    // MARK: - Header / 辅助

    private fun getString(urlStr: String, cfg: TianyiConfig): String {
        // Status codes are not checked, so an error page's body is returned as text. Any exception
        // yields "" and puts its message in lastStatus, which reads "null" when the message is
        // null.
        return try {
            val b = Request.Builder().url(urlStr)
                .header("Accept", "application/json;charset=UTF-8")
                .header("Referer", "$WEB_BASE/")
                .header("User-Agent", uaOf(cfg))
            if (cfg.cookie.isNotEmpty()) b.header("Cookie", cfg.cookie)
            http.newCall(b.get().build()).execute().use { it.body?.string().orEmpty() }
        } catch (e: Exception) {
            lastStatus = "${e.message}"
            ""
        }
    }

    // MARK: - JSON helper

    private fun jsonVal(obj: JSONObject, vararg keys: String): String {
        // Returns the first key that is present and non-null, converted with toString, so the
        // number 0 gives "0" and a nested object gives its JSON text. If no key matches, it
        // returns "".
        for (k in keys) {
            if (obj.has(k) && !obj.isNull(k)) {
                val v = obj.opt(k) ?: continue
                return v.toString()
            }
        }
        return ""
    }

    /**
     * A null array gives an empty list, and elements that are not JSONObject are skipped.
     */
    private fun toRecords(arr: JSONArray?): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            (arr.opt(i) as? JSONObject)?.let(out::add)
        }
        return out
    }

    /**
     * The current milliseconds followed by three random digits from 100 to 999, for example
     * "12345" plus "427" gives "12345427".
     */
    private fun noCache(): String {
        val ms = System.currentTimeMillis()
        return "$ms${(100..999).random()}"
    }

    private fun absolutize(url: String): String = when {
        url.startsWith("//") -> "https:$url"
        url.startsWith("http://") -> "https://" + url.substring(7)
        else -> url
    }

    // MARK: - 列目录

    private fun blockingListEntries(cfg: TianyiConfig, folderId: String): List<CloudDriveEntry>? {
        // A blank folder id means the root, "-11".
        val safeId = folderId.trim().ifEmpty { TIANYI_ROOT_ID }
        val pageSize = PAGE_SIZE
        var page = 1
        val all = mutableListOf<CloudDriveEntry>()

        // At most 200 page requests of PAGE_SIZE entries each.
        while (page <= 200) {
            val url = "$WEB_BASE/api/open/file/listFiles.action" +
                "?pageSize=$pageSize&pageNum=$page&mediaType=0" +
                "&folderId=${Uri.encode(safeId)}&iconOption=5" +
                "&orderBy=lastOpTime&descending=true&noCache=${noCache()}"

            val body = getString(url, cfg)
            // The same rule applies in every failure branch: a failure on page 1 returns null,
            // while on later pages the loop stops and keeps the entries gathered so far.
            if (body.isEmpty()) {
                if (page == 1) return null
                break
            }
            try {
                val obj = JSONObject(body)
                val resCode = jsonVal(obj, "res_code")
                // A missing res_code counts as success, and only a non-empty value other than "0"
                // fails.
                if (resCode.isNotEmpty() && resCode != "0") {
                    lastStatus = "listFiles 失败 res_code=$resCode " + jsonVal(obj, "res_message")
                    if (page == 1) return null
                    break
                }
                // The listing may sit under either fileListAO or data.
                val fileListAO = obj.optJSONObject("fileListAO") ?: obj.optJSONObject("data")
                if (fileListAO == null) {
                    lastStatus = "列目录无 fileListAO/data"
                    if (page == 1) return null
                    break
                }
                val folders = fileListAO.optJSONArray("folderList")
                val files = fileListAO.optJSONArray("fileList")
                var pageCount = 0

                for (f in toRecords(folders)) {
                    val id = jsonVal(f, "id", "folderId")
                    val name = jsonVal(f, "name", "fileName")
                    // Folders need both an id and a name, while files below need only a name and
                    // may keep an empty id.
                    if (id.isEmpty() || name.isEmpty()) continue
                    all.add(CloudDriveEntry(name, isDirectory = true, size = 0L, id = id, path = id))
                    pageCount++
                }
                for (f in toRecords(files)) {
                    val id = jsonVal(f, "id", "fileId")
                    val name = jsonVal(f, "name", "fileName")
                    if (name.isEmpty()) continue
                    // Parsed through Double so that text like "123.0" or "1.0E9" works. Text that
                    // cannot be parsed gives size 0.
                    val size = jsonVal(f, "size", "fileSize").toDoubleOrNull()?.toLong() ?: 0L
                    all.add(CloudDriveEntry(name, isDirectory = false, size = size, id = id, path = id))
                    pageCount++
                }
                // pageCount counts only the entries kept, so skipped records can end paging early.
                // For example, 100 records with one nameless file give 99, which is below 100, and
                // the loop stops.
                if (pageCount == 0 || pageCount < pageSize) break
            } catch (_: Exception) {
                lastStatus = ""
                if (page == 1) return null
                break
            }
            page++
        }

        // Directories come first, then entries are sorted by lowercase name.
        all.sortWith { a, b ->
            if (a.isDirectory != b.isDirectory) return@sortWith if (a.isDirectory) -1 else 1
            a.name.lowercase().compareTo(b.name.lowercase())
        }
        return all
    }

    // MARK: - 下载地址（getFileInfo → fileDownloadUrl）

    private fun blockingDownloadUrl(cfg: TianyiConfig, fileId: String): String {
        // Checks run in order: an empty body, then auth errors, then a non-zero code (too large or
        // unknown), then a missing address. Only the success path resets lastFailure to None.
        val url = "$WEB_BASE/api/portal/getFileInfo.action?fileId=${Uri.encode(fileId)}&noCache=${noCache()}"
        val body = getString(url, cfg)
        // Setting lastStatus here replaces any exception message that getString stored.
        if (body.isEmpty()) { lastFailure = CloudDriveFailure.Unknown; lastStatus = ""; return "" }

        var downloadUrl = ""
        try {
            val obj = JSONObject(body)
            // A numeric code 0 becomes "0" through jsonVal and therefore passes the check below.
            val resCode = jsonVal(obj, "res_code", "code", "errorCode")
            val resMsg = jsonVal(obj, "res_message", "msg", "errorMsg")
            // Checking the raw body catches auth phrases even when no code or message field
            // exists.
            if (isAuthError(resCode, resMsg) || isAuthError("", body)) {
                lastFailure = CloudDriveFailure.AuthExpired
                lastStatus = "登录已失效，请重新登录后再试（重试无用）"
                return ""
            }
            if (resCode.isNotEmpty() && resCode != "0") {
                if (resCode == "FileTooLarge" || resMsg.lowercase().contains("too large")) {
                    lastFailure = CloudDriveFailure.TooLarge
                    lastStatus = "文件过大（门户端点上限约 4GB），暂不支持播放该文件"
                } else {
                    lastFailure = CloudDriveFailure.Unknown
                    lastStatus = "getFileInfo 失败 res_code=$resCode $resMsg"
                }
                return ""
            }
            // The top-level keys are tried first, then the same keys inside fileInfo.
            var dl = jsonVal(obj, "fileDownloadUrl", "downloadUrl", "downloadUrlShort")
            if (dl.isEmpty()) {
                obj.optJSONObject("fileInfo")?.let { info ->
                    dl = jsonVal(info, "fileDownloadUrl", "downloadUrl", "downloadUrlShort")
                }
            }
            if (dl.isEmpty()) { lastFailure = CloudDriveFailure.Unknown; lastStatus = "getFileInfo 未返回下载地址" }
            downloadUrl = dl
        } catch (_: Exception) {
            // A body that is not JSON is classified as Network.
            lastFailure = CloudDriveFailure.Network
            lastStatus = "getFileInfo 响应非 JSON"
            return ""
        }
        if (downloadUrl.isEmpty()) return ""
        lastFailure = CloudDriveFailure.None
        lastStatus = ""
        return absolutize(downloadUrl)
    }

    // MARK: - Range

    private fun tryParseSizeFromBody(body: String): Long {
        // The size is read from top-level fileSize or size, otherwise from fileInfo. Values that
        // are non-positive or cannot be parsed give 0.
        if (body.isEmpty()) return 0L
        return try {
            val obj = JSONObject(body)
            var s = jsonVal(obj, "fileSize", "size")
            if (s.isEmpty()) {
                obj.optJSONObject("fileInfo")?.let { info ->
                    s = jsonVal(info, "fileSize", "size")
                }
            }
            if (s.isEmpty()) 0L else s.toDoubleOrNull()?.takeIf { it > 0.0 }?.toLong() ?: 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Requests only byte 0 and, unlike blockingOpenRange, sends no Cookie or Referer.
     */
    private fun contentLengthOf(url: String, cfg: TianyiConfig): Long {
        return try {
            val rb = Request.Builder().url(url)
                .header("User-Agent", uaOf(cfg))
                .header("Range", "bytes=0-0")
                .header("Accept", "*/*")
                .get()
            rb.build().let { req -> http.newCall(req).execute().use { resp ->
                val cr = resp.header("Content-Range").orEmpty()
                // The total after '/' is preferred, so "bytes 0-0/1048576" gives 1048576. A
                // non-numeric total such as "*" falls through to Content-Length.
                val si = cr.lastIndexOf('/')
                if (cr.isNotEmpty() && si >= 0) {
                    val tail = cr.substring(si + 1).trim().toDoubleOrNull()
                    // This return leaves contentLengthOf from inside the inline use block, and the
                    // response is still closed.
                    if (tail != null && tail > 0) return tail.toLong()
                }
                val cl = resp.header("Content-Length").orEmpty()
                val v = cl.trim().toDoubleOrNull()
                if (cl.isNotEmpty() && v != null && v > 0) v.toLong() else 0L
            }}
        } catch (_: Exception) { 0L }
    }

    /**
     * The download address is resolved again on every call, so each range costs a getFileInfo
     * request plus the data request.
     */
    private fun blockingOpenRange(cfg: TianyiConfig, fileId: String, start: Long, end: Long): Response? {
        return try {
            val urlStr = blockingDownloadUrl(cfg, fileId)
            if (urlStr.isEmpty()) return null
            // An end of -1 means open-ended: start 100 gives "bytes=100-", while end 199 gives the
            // inclusive "bytes=100-199".
            val rangeHeader = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"

            val b = Request.Builder().url(urlStr)
                .header("User-Agent", uaOf(cfg))
                .header("Range", rangeHeader)
                .header("Accept", "*/*")
                .header("Referer", "$WEB_BASE/")
            if (cfg.cookie.isNotEmpty()) b.header("Cookie", cfg.cookie)
            val resp = http.newCall(b.get().build()).execute()
            // Only 200 and 206 responses are handed to the caller. Any other response is closed
            // and its code is stored in lastStatus.
            if (resp.code == 200 || resp.code == 206) resp else {
                lastStatus = "${resp.code}"
                resp.close()
                null
            }
        } catch (e: Exception) {
            lastStatus = "${e.message}"
            null
        }
    }

    private fun blockingDownloadRange(cfg: TianyiConfig, fileId: String, start: Long, end: Long): ByteArray? {
        // use closes the response after its body has been read.
        val resp = blockingOpenRange(cfg, fileId, start, end) ?: return null
        return resp.use { it.body?.bytes() }
    }

    private suspend fun <T> withIO(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        /**
         * The folder id that listings use when none is given.
         */
        const val TIANYI_ROOT_ID = "-11"
        private const val WEB_BASE = "https://cloud.189.cn"
        private const val PAGE_SIZE = 100

        const val TIANYI_LOGIN_URL = WEB_BASE + "/web/main"

        const val TIANYI_PLAY_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36"

        fun isTianyiVideoFile(name: String): Boolean =
            CLOUD_VIDEO_EXTENSIONS.any { name.lowercase().endsWith(it) }

        /**
         * Missing keys become "", and a whitespace-only dir also becomes "". The cookie and ua are
         * stored untrimmed.
         */
        fun parseTianyiConfig(raw: Map<String, String>): TianyiConfig =
            TianyiConfig(
                name = raw["name"] ?: "",
                dir = (raw["dir"] ?: "").ifBlank { "" },
                cookie = raw["cookie"] ?: "",
                ua = raw["ua"] ?: "",
                account = raw["account"] ?: "",
            )

        /** 把主域+SSO 域的 Cookie 合并（主域优先去重）。 */
        fun mergeCookies(main: String, aux: String): String {
            // The early returns hand back the other string trimmed, without filtering its pairs.
            if (main.isBlank()) return aux.trim()
            if (aux.isBlank()) return main.trim()
            val seen = mutableSetOf<String>()
            val ordered = mutableListOf<String>()
            // Pairs with no '=' or with '=' first are skipped, and keys are compared after
            // trimming and lowercasing. Example: main "a=1; b=2" and aux "A=9; c=3" give "a=1;
            // b=2; c=3".
            for (pair in main.split(';')) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                val key = pair.substring(0, eq).trim().lowercase()
                if (key.isEmpty()) continue
                seen.add(key); ordered.add(pair.trim())
            }
            for (pair in aux.split(';')) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                val key = pair.substring(0, eq).trim().lowercase()
                if (key.isEmpty() || seen.contains(key)) continue
                ordered.add(pair.trim())
            }
            return ordered.joinToString("; ")
        }

        fun fetchMergedCookies(): String {
            // runCatching and orEmpty turn an exception or a null cookie string into "".
            val a = runCatching { CookieManager.getInstance().getCookie(WEB_BASE) }.getOrNull().orEmpty()
            val b = runCatching { CookieManager.getInstance().getCookie("https://e.189.cn") }.getOrNull().orEmpty()
            return mergeCookies(a, b)
        }
    }
}

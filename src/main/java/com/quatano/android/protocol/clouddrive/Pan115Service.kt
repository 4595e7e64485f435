/*
 * Logs into the 115 cloud drive by QR code, keeps the resulting UID/CID/SEID cookie triple in a
 * Pan115Config, and uses it to list folders, resolve download links and read byte ranges. Login
 * runs createQrSession, then getQrImage and getQrStatus with that session's uid, time and sign,
 * then fetchCookie, which turns the scanned session into a config. The CloudDriveAdapter methods
 * rebuild the config from the session's string map with parseConfig, and all listing and link
 * lookups go through blockingGetJson, which attaches the cookie and user agent. Most calls write
 * the shared lastStatus and lastFailure fields, so callers should read them right after the call
 * they care about.
 */
package com.quatano.android.protocol.clouddrive

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 115 网盘扫码登录 → Cookie → WebAPI 列目录 → 取直链。
 *
 * 本文件内的 suspend 函数都在 Dispatchers.IO 上执行，上层若在主线程调用会在此处自动切换。
 */
class Pan115Service(private val http: OkHttpClient) : CloudDriveAdapter {

    override val protocol: String = "Pan115"
    override val displayName: String = "115网盘"

    /**
     * Shared by all calls on this instance; each helper overwrites it, so with concurrent calls it
     * reflects whichever finished last.
     */
    @Volatile
    override var lastStatus: String = ""
        private set

    /**
     * Reset to None at the start of each blockingGetJson or blockingPostForm and set only on a
     * non-200 HTTP code, so parse errors, empty bodies and exceptions leave it at None and only
     * lastStatus explains them.
     */
    @Volatile
    override var lastFailure: CloudDriveFailure = CloudDriveFailure.None
        private set

    /**
     * A null config (the QR calls) or a blank ua both fall back to PAN115_PLAY_UA.
     */
    private fun uaOf(cfg: Pan115Config?): String =
        if (cfg == null || cfg.ua.isBlank()) PAN115_PLAY_UA else cfg.ua

    // ---------- 内部 HTTP / JSON 辅助 ----------

    // 按键名（不区分大小写）取第一个命中的值并转成字符串，缺失或 null 时返回空串。
    private fun jsonVal(el: JSONObject?, vararg names: String): String {
        if (el == null) return ""
        // The object's own key order decides which key wins, not the order of names; with keys
        // "name" then "n" and names ("n", "name"), the value of "name" is returned.
        val keys = el.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            for (n in names) {
                if (k.lowercase() == n.lowercase()) {
                    val v = el.opt(k)
                    return if (v == null || v == JSONObject.NULL) "" else v.toString()
                }
            }
        }
        return ""
    }

    // 被 createQrSession / getQrStatus / testConnection / 列目录 / 取直链调用，需在 IO 线程上执行。
    private fun blockingGetJson(urlStr: String, cfg: Pan115Config?): JSONObject? {
        lastFailure = CloudDriveFailure.None
        return try {
            val builder = Request.Builder()
                .url(urlStr)
                .header("User-Agent", uaOf(cfg))
                .header("Referer", "https://115.com/")
                .header("Accept", "application/json")
                .get()
            // Without a config no Cookie header is sent, which is how the QR login calls reach the
            // API before any cookie exists.
            if (cfg != null) builder.header("Cookie", cookieHeader(cfg))
            val req = builder.build()
            http.newCall(req).execute().use { resp ->
                if (resp.code != 200) {
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "GET HTTP ${resp.code}"
                    return null
                }
                val body = resp.body?.string()?.trim() ?: ""
                if (body.isEmpty()) {
                    lastStatus = "GET empty body"
                    return null
                }
                // Drops a leading byte-order mark that JSONObject would otherwise reject.
                val cleaned = if (body.startsWith("\uFEFF")) body.substring(1) else body
                return try {
                    JSONObject(cleaned)
                } catch (e: Exception) {
                    lastStatus = "GET JSON parse failed"
                    null
                }
            }
        } catch (e: Exception) {
            lastStatus = "GET err ${e.message}"
            null
        }
    }

    // 被 fetchCookie 调用，需在 IO 线程上执行。
    private fun blockingPostForm(urlStr: String, form: String): JSONObject? {
        // Unlike blockingGetJson this sends no cookie and always uses the built-in user agent,
        // since it serves only the login exchange.
        lastFailure = CloudDriveFailure.None
        return try {
            val req = Request.Builder()
                .url(urlStr)
                .header("User-Agent", PAN115_PLAY_UA)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .post(form.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
                .build()
            http.newCall(req).execute().use { resp ->
                if (resp.code != 200) {
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "POST HTTP ${resp.code}"
                    return null
                }
                val body = resp.body?.string()?.trim() ?: ""
                if (body.isEmpty()) {
                    lastStatus = "POST empty body"
                    return null
                }
                return try {
                    JSONObject(body)
                } catch (e: Exception) {
                    lastStatus = "POST JSON parse failed"
                    null
                }
            }
        } catch (e: Exception) {
            lastStatus = "POST err ${e.message}"
            null
        }
    }

    // ---------- 扫码登录 ----------

    suspend fun createQrSession(): Pan115QrSession? = withContext(Dispatchers.IO) {
        // No cookie exists yet, so the config is null.
        val obj = blockingGetJson("$QR_BASE/api/1.0/web/1.0/token/", null)
        if (obj == null) { lastStatus = "扫码 token 请求失败"; return@withContext null }
        val data = obj.optJSONObject("data")
        if (data == null) { lastStatus = "扫码 token 响应无 data"; return@withContext null }
        val uid = jsonVal(data, "uid")
        if (uid.isBlank()) { lastStatus = "扫码 token 响应无 uid"; return@withContext null }
        // The app is fixed to "tv"; fetchCookie later uses it to build the login path.
        Pan115QrSession(uid, jsonVal(data, "time"), jsonVal(data, "sign"), "tv")
    }

    suspend fun getQrImage(uid: String): ByteArray? = withContext(Dispatchers.IO) {
        // Returns the raw image bytes for the caller to decode; the uid must come from
        // createQrSession.
        val url = "$QR_BASE/api/1.0/mac/1.0/qrcode?uid=${Uri.encode(uid)}"
        try {
            val req = Request.Builder().url(url).header("User-Agent", PAN115_PLAY_UA).get().build()
            http.newCall(req).execute().use { resp ->
                if (resp.code != 200) { lastFailure = failureFromHttp(resp.code); lastStatus = "二维码图片 HTTP ${resp.code}"; return@withContext null }
                return@withContext resp.body?.bytes()
            }
        } catch (e: Exception) { lastStatus = "二维码图片 err ${e.message}"; return@withContext null }
    }

    suspend fun getQrStatus(session: Pan115QrSession): Int = withContext(Dispatchers.IO) {
        val url = "$QR_BASE/get/status/?uid=${Uri.encode(session.uid)}&time=${Uri.encode(session.time)}&sign=${Uri.encode(session.sign)}"
        val obj = blockingGetJson(url, null)
        if (obj != null) {
            val data = obj.optJSONObject("data")
            // Any integer status from the primary endpoint is returned as is; a missing or
            // non-numeric status falls through to the result endpoint.
            if (data != null) { jsonVal(data, "status").toIntOrNull()?.let { return@withContext it } }
        }
        // status 接口拿不到结果时改用 result 接口兜底
        try {
            val url2 = "$QR_BASE/api/1.0/web/1.0/qrcode/result/?uid=${Uri.encode(session.uid)}&time=${Uri.encode(session.time)}&sign=${Uri.encode(session.sign)}"
            val req = Request.Builder().url(url2).header("User-Agent", PAN115_PLAY_UA).header("Accept", "application/json").get().build()
            val body = http.newCall(req).execute().use { it.body?.string() ?: "" }.trim()
            // An HTML reply counts as "not done yet" (0) rather than an error.
            if (body.startsWith("<")) return@withContext 0
            // Matched as raw text, so "state":1 or "state":true with or without one space gives 2,
            // any other body mentioning state gives 0, and anything else gives -2; an exception
            // also gives -2.
            return@withContext if (body.contains("\"state\":1") || body.contains("\"state\":true") || body.contains("\"state\": 1") || body.contains("\"state\": true")) 2
                               else if (body.contains("state")) 0 else -2
        } catch (e: Exception) {
            lastStatus = "result 轮询 err ${e.message}"
            return@withContext -2
        }
    }

    suspend fun fetchCookie(session: Pan115QrSession, name: String): Pan115Config? = withContext(Dispatchers.IO) {
        // A blank app becomes "tv"; the value goes into both the form and the URL path, e.g. app
        // "tv" posts to /app/1.0/tv/1.0/login/qrcode/.
        val app = session.app.ifBlank { "tv" }
        val form = "app=${Uri.encode(app)}&account=${Uri.encode(session.uid)}"
        val obj = blockingPostForm("$PASSPORT_API_BASE/app/1.0/$app/1.0/login/qrcode/", form)
        if (obj == null) { lastStatus = "扫码结果请求失败"; return@withContext null }
        val data = obj.optJSONObject("data")
        if (data == null) { lastStatus = "扫码结果无 data: ${jsonVal(obj, "error", "message")}"; return@withContext null }
        val ck = data.optJSONObject("cookie")
        if (ck == null) { lastStatus = "扫码结果无 cookie"; return@withContext null }
        val cfg = Pan115Config(
            name = name,
            uid = jsonVal(ck, "UID"),
            cid = jsonVal(ck, "CID"),
            seid = jsonVal(ck, "SEID"),
            app = app,
            ua = "",
            dir = "0",
        )
        // All three cookie parts are required because cookieHeader sends them together; ua stays
        // blank so uaOf uses the default and dir starts at the root "0".
        if (cfg.uid.isBlank() || cfg.cid.isBlank() || cfg.seid.isBlank()) { lastStatus = "Cookie 三元组不完整"; return@withContext null }
        lastStatus = "扫码登录成功"
        cfg
    }

    // ---------- CloudDriveAdapter ----------

    override suspend fun testConnection(session: CloudDriveSession): Boolean = withContext(Dispatchers.IO) {
        val cfg = parseConfig(session.config)
        // A one-item listing of the root is enough to prove the cookie is accepted.
        val obj = blockingGetJson("$WEB_API_BASE/files?cid=0&limit=1&format=json", cfg) ?: return@withContext false
        val state = jsonVal(obj, "state")
        // The API reports success as either the boolean true or the number 1, both of which
        // jsonVal turns into these strings.
        if (state != "true" && state != "1") {
            lastStatus = "连接测试失败 state=$state err=${jsonVal(obj, "error", "message")}"
            return@withContext false
        }
        lastStatus = "连接测试成功"
        true
    }

    /** 同步核心：仅供 IO 线程内部使用（例如 listDir 与 listDirTyped）。 */
    private fun blockingListDirTyped(cfg: Pan115Config?, cid: String): List<Pan115DirEntry>? {
        // Blank and "root" both map to the drive root, whose cid is "0".
        val realCid = if (cid.isBlank() || cid == "root") "0" else cid
        val out = ArrayList<Pan115DirEntry>()
        var offset = 0
        var firstPage = true
        while (true) {
            // Pages are requested in upload-time order so offsets stay stable across requests.
            val url = "$WEB_API_BASE/files?cid=${Uri.encode(realCid)}&limit=$PAGE_LIMIT&offset=$offset&o=user_ptime&asc=1&format=json"
            val obj = blockingGetJson(url, cfg)
            // A failure on the first page returns null; on a later page the entries already
            // collected are kept and returned.
            if (obj == null) { if (firstPage) return null else break }
            val state = jsonVal(obj, "state")
            if (state != "true" && state != "1") { lastStatus = "列目录失败 cid=$realCid err=${jsonVal(obj, "error", "message")}"; if (firstPage) return null else break }
            val arr = obj.optJSONArray("data") ?: break
            if (arr.length() == 0) break
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val name = jsonVal(e, "n", "name")
                if (name.isBlank()) continue
                val fid = jsonVal(e, "fid")
                val pc = jsonVal(e, "pc", "pick_code")
                val ico = jsonVal(e, "ico")
                // An entry counts as a folder if its ico is "folder" or its fc is "1"; folders
                // without a fid are dropped since they could not be opened.
                val isDir = ico.lowercase() == "folder" || jsonVal(e, "fc") == "1"
                if (isDir && fid.isBlank()) continue
                val sizeStr = jsonVal(e, "s", "size", "file_size")
                // Missing, non-numeric or negative sizes become 0, and folders always report 0.
                var size = sizeStr.toLongOrNull() ?: 0L
                if (size < 0L) size = 0L
                if (isDir) size = 0L
                out.add(Pan115DirEntry(fileId = fid, name = name, isFolder = isDir, pickCode = pc, size = size))
            }
            // With no count the collected size is used, which ends the loop after this page.
            val count = jsonVal(obj, "count").toLongOrNull() ?: out.size.toLong()
            offset += PAGE_LIMIT
            // Example: count 2500 needs pages at offsets 0, 1150 and 2300; after the third, 2500
            // entries are collected and the loop stops.
            if (out.size.toLong() >= count) break
            if (arr.length() == 0) break
            firstPage = false
        }
        // Folders first, then names compared case-insensitively.
        out.sortWith(Comparator { a, b ->
            if (a.isFolder != b.isFolder) return@Comparator if (a.isFolder) -1 else 1
            return@Comparator a.name.lowercase().compareTo(b.name.lowercase())
        })
        lastStatus = "列目录完成 cid=$realCid 共 ${out.size} 项"
        return out
    }

    /**
     * Coroutine wrapper that moves the blocking listing onto the IO dispatcher.
     */
    suspend fun listDirTyped(cfg: Pan115Config?, cid: String): List<Pan115DirEntry>? = withContext(Dispatchers.IO) {
        blockingListDirTyped(cfg, cid)
    }

    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? = withContext(Dispatchers.IO) {
        val cfg = parseConfig(session.config)
        val list = blockingListDirTyped(cfg, dirId) ?: return@withContext null
        // The path is built from the parent id, not a readable folder path, e.g. "0/Movies" for an
        // entry of the root.
        val parentPath = if (dirId.isBlank() || dirId == "root") "0" else dirId
        list.map { e ->
            var fid = if (e.isFolder) e.fileId else e.pickCode
            if (fid.isBlank()) fid = e.fileId
            CloudDriveEntry(
                name = e.name,
                isDirectory = e.isFolder,
                size = e.size,
                id = fid,
                path = "$parentPath/${e.name}",
            )
        }
    }

    /** 同步直链：仅供 IO 线程内部使用。 */
    private fun blockingGetDownloadUrl(cfg: Pan115Config?, pickCode: String): String {
        val url = "$WEB_API_BASE/files/download?pickcode=${Uri.encode(pickCode)}&format=json"
        // Returns an empty string when the request fails or when neither the top-level "url" nor
        // data.url is present.
        val obj = blockingGetJson(url, cfg) ?: return ""
        var dl = jsonVal(obj, "url")
        if (dl.isBlank()) dl = jsonVal(obj.optJSONObject("data"), "url")
        if (dl.isBlank()) { lastStatus = "取直链失败 pickcode=$pickCode err=${jsonVal(obj, "error", "message")}"; return "" }
        lastStatus = "拿到直链"
        return dl
    }

    suspend fun getDownloadUrl(cfg: Pan115Config?, pickCode: String): String = withContext(Dispatchers.IO) {
        blockingGetDownloadUrl(cfg, pickCode)
    }

    /**
     * 同步打开区间流，返回的响应由调用方负责 close。
     * end 为 -1 时请求从 start 到文件末尾。
     */
    override fun blockingOpenRange(
        session: CloudDriveSession,
        fileId: String,
        start: Long,
        end: Long,
    ): Response? {
        val cfg = parseConfig(session.config)
        // Each range open resolves a fresh link first, so every call makes two requests.
        val dl = blockingGetDownloadUrl(cfg, fileId)
        if (dl.isBlank()) return null
        // E.g. start 1000, end -1 gives "bytes=1000-"; start 0, end 499 gives "bytes=0-499".
        val rangeSpec = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
        return try {
            val req = Request.Builder()
                .url(dl)
                .header("User-Agent", uaOf(cfg))
                .header("Cookie", cookieHeader(cfg))
                .header("Referer", "https://115.com/")
                .header("Range", rangeSpec)
                .header("Accept", "*/*")
                .get()
                .build()
            val resp = http.newCall(req).execute()
            // 200 is accepted too, covering a server that returns the whole file instead of a
            // partial response.
            if (resp.code != 200 && resp.code != 206) {
                lastFailure = failureFromHttp(resp.code)
                lastStatus = "range HTTP ${resp.code}"
                resp.close()
                return null
            }
            resp
        } catch (e: Exception) {
            lastStatus = "range err ${e.message}"
            null
        }
    }

    suspend fun downloadRange(config: Map<String, String>, fileId: String, start: Long, end: Long): ByteArray? =
        withContext(Dispatchers.IO) {
            val cfg = parseConfig(config)
            val dl = blockingGetDownloadUrl(cfg, fileId)
            if (dl.isBlank()) return@withContext null
            try {
                val req = Request.Builder()
                    .url(dl)
                    .header("User-Agent", uaOf(cfg))
                    .header("Cookie", cookieHeader(cfg))
                    .header("Referer", "https://115.com/")
                    .header("Range", "bytes=$start-$end")
                    .header("Accept", "*/*")
                    .get().build()
                http.newCall(req).execute().use { resp ->
                    if ((resp.code != 200 || start != 0L) && resp.code != 206) { lastFailure = failureFromHttp(resp.code); lastStatus = "range HTTP ${resp.code}"; return@withContext null }
                    resp.body?.bytes()
                }
            } catch (e: Exception) { lastStatus = "range err ${e.message}"; null }
        }

    override fun isVideoFile(name: String): Boolean {
        if (name.isBlank()) return false
        val l = name.lowercase()
        // Compares the lowercased name against each entry of CLOUD_VIDEO_EXTENSIONS.
        return CLOUD_VIDEO_EXTENSIONS.any { l.endsWith(it) }
    }

    /** 递归收集目录下的全部视频文件，深度超过 MAX_SCAN_DEPTH 时停止，每找到一个就回调 onFileFound。 */
    suspend fun scanRecursive(
        cfg: Pan115Config?,
        cid: String,
        depth: Int,
        onFileFound: (suspend (name: String, pickCode: String, fileSize: Long) -> Unit)? = null,
    ): List<Pan115DirEntry> {
        val videos = ArrayList<Pan115DirEntry>()
        // Called with depth 0 it lists depths 0 through 10 and silently skips anything deeper.
        if (depth > MAX_SCAN_DEPTH) return videos
        val entries = listDirTyped(cfg, cid) ?: return videos
        for (e in entries) {
            if (e.isFolder) {
                // Listings put folders first, so videos from subfolders are collected and reported
                // before the files of the current folder.
                videos.addAll(scanRecursive(cfg, e.fileId, depth + 1, onFileFound))
            } else if (isVideoFile(e.name) && e.pickCode.isNotBlank()) {
                videos.add(e)
                // Only files with a pick code are kept, because that is what download links need;
                // the callback fires in the same order as the list.
                onFileFound?.invoke(e.name, e.pickCode, e.size)
            }
        }
        return videos
    }

    companion object {
        private const val QR_BASE = "https://qrcodeapi.115.com"
        private const val PASSPORT_API_BASE = "https://passportapi.115.com"
        private const val WEB_API_BASE = "https://webapi.115.com"

        const val PAN115_PLAY_UA: String =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) 115Browser/26.0.5.9"

        /**
         * Used both as the page size and as the offset step, so one request can return up to 1150
         * entries.
         */
        private const val PAGE_LIMIT = 1150
        private const val MAX_SCAN_DEPTH = 10

        /**
         * Missing keys become empty strings; app and dir also replace blank values with "tv" and
         * "0", so a round trip through configToMap can fill those in.
         */
        fun parseConfig(raw: Map<String, String>): Pan115Config = Pan115Config(
            name = raw["name"] ?: "",
            uid = raw["uid"] ?: "",
            cid = raw["cid"] ?: "",
            seid = raw["seid"] ?: "",
            app = raw["app"]?.ifBlank { "tv" } ?: "tv",
            ua = raw["ua"] ?: "",
            dir = raw["dir"]?.ifBlank { "0" } ?: "0",
        )

        /**
         * Uses the same keys parseConfig reads, so the map can be stored as a session config and
         * parsed back.
         */
        fun configToMap(cfg: Pan115Config): Map<String, String> = mapOf(
            "name" to cfg.name, "uid" to cfg.uid, "cid" to cfg.cid, "seid" to cfg.seid,
            "app" to cfg.app, "ua" to cfg.ua, "dir" to cfg.dir,
        )

        /**
         * Builds the Cookie header sent on listing, link and range requests, e.g. "UID=a; CID=b;
         * SEID=c".
         */
        fun cookieHeader(cfg: Pan115Config): String =
            "UID=${cfg.uid}; CID=${cfg.cid}; SEID=${cfg.seid}"
    }
}

/*
 * Implements the cloud-drive adapter for one web API: listing folders page by page, turning a file
 * id into a direct download link, and reading byte ranges from that link. Every API call goes
 * through blockingRequest, which builds headers from a Pan123Config, checks the JSON envelope's
 * code and returns the data node as text that callers parse again. The suspend methods move the
 * blocking work onto the IO dispatcher, while blockingOpenRange runs on the caller's thread.
 * lastStatus and lastFailure are shared mutable fields that each call overwrites, so they describe
 * whichever call wrote them last.
 */
package com.quatano.android.protocol.clouddrive

import android.net.Uri

import kotlinx.coroutines.Dispatchers

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 123 云盘 CloudDriveAdapter 实现
 *
 * API 基址：https://api.123278.com/b
 * 鉴权：使用配置中的 accessToken（Authorization 头）。
 */
class Pan123Service(
    val http: OkHttpClient,
) : CloudDriveAdapter {

    override val protocol = "Pan123"
    override val displayName = "123云盘"

    /** UI 可读的最近一次操作结果 */
    @Volatile override var lastStatus: String = ""
    /**
     * Reset to None at the start of each API request in blockingRequest, so it only reflects the
     * most recent call.
     */
    @Volatile override var lastFailure: CloudDriveFailure = CloudDriveFailure.None

    override fun isVideoFile(name: String): Boolean = isPan123VideoFile(name)

    /**
     * Settings parsed from the session's string map; every field defaults to an empty string when
     * the key is absent.
     */
    data class Pan123Config(
        val name: String = "",
        val dir: String = "",
        val accessToken: String = "",
        val ua: String = "",
    )

    /**
     * A blank or whitespace-only ua falls back to the default; the same agent is sent on API calls
     * and on the download requests that follow.
     */
    private fun uaOf(cfg: Pan123Config): String =
        if (cfg.ua.trim().isEmpty()) PAN123_PLAY_UA else cfg.ua

    // ============================================================
    // 内部：同步 HTTP -> JSON data 节点
    // ============================================================

    private fun blockingRequest(
        path: String,
        method: String,
        query: String,
        bodyJson: String,
        platform: String,
        cfg: Pan123Config,
    ): String? {
        // Cleared first so an earlier failure does not outlive a success; empty, non-JSON and
        // exception paths below leave it at None and only set lastStatus.
        lastFailure = CloudDriveFailure.None
        val url = BASE_URL + path + (if (query.isEmpty()) "" else "?$query")
        val rb = Request.Builder()
            .url(url)
            .header("accept", "*/*")
            .header("app-version", "3")
            .header("platform", platform)
            .header("Referer", "https://www.123pan.com/")
            .header("User-Agent", uaOf(cfg))
        // The token is sent as the whole Authorization value with no scheme prefix added; an empty
        // token omits the header entirely.
        if (cfg.accessToken.isNotEmpty()) rb.header("Authorization", cfg.accessToken)
        if (bodyJson.isNotEmpty()) rb.header("Content-Type", "application/json")
        // Any method other than "POST" becomes a GET, and bodyJson is then not sent.
        val req = when (method) {
            "POST" -> rb.post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            else -> rb.get().build()
        }
        return try {
            http.newCall(req).execute().use { resp ->
                var text = (resp.body?.string() ?: "").trim()
                // 去掉 UTF-8 BOM
                if (text.isNotEmpty() && text[0] == '\uFEFF') text = text.substring(1)
                if (text.isEmpty()) {
                    lastStatus = "$path 空响应"; return null
                }
                // A body that is not a JSON object ends the call with null and a status naming the
                // path.
                val root = try { JSONObject(text) } catch (_: JSONException) {
                    lastStatus = "$path 解析响应失败（非 JSON）"; return null
                }
                val code = jsonVal(root, "code")
                // A missing code, "0" or "200" all count as success; anything else fails the call
                // even on an HTTP 200 reply.
                if (code != "" && code != "0" && code != "200") {
                    // A non-numeric code is mapped as if it were 0.
                    lastFailure = failureFromHttp(code.toIntOrNull() ?: 0)
                    lastStatus = "$path code=$code ${jsonVal(root, "message", "msg")}"
                    return null
                }
                // A missing or JSON-null data node is a failure even when code signalled success;
                // the node is returned via toString, so an object comes back as JSON text for the
                // caller to reparse.
                val dataNode = if (root.has("data") && !root.isNull("data")) root.get("data").toString() else run {
                    lastStatus = "$path 响应无 data"; return null
                }
                dataNode
            }
        } catch (e: Exception) {
            // Network errors and exceptions from execute land here; lastFailure stays None in this
            // path.
            lastStatus = "请求异常: ${e.message}"; null
        }
    }

    /**
     * Returns the first listed name that is present and non-null, so jsonVal(o, "FileId",
     * "fileId") reads "fileId" when only that spelling exists.
     */
    private fun jsonVal(o: JSONObject, vararg names: String): String {
        for (n in names) {
            if (!o.has(n) || o.isNull(n)) continue
            return when (val v = o.get(n)) {
                is String -> v
                is Double -> {
                    // Whole-valued doubles drop the fraction: 12.0 becomes "12" while 12.5 stays
                    // "12.5", so codes and sizes compare as plain integer text.
                    if (v.isInfinite() || v.isNaN() || v != v.toLong().toDouble()) v.toString() else v.toLong().toString()
                }
                else -> v.toString()
            }
        }
        // All names missing or null yields "", which callers treat as absent.
        return ""
    }

    /**
     * Anything that is not a JSONArray gives an empty list, and array elements that are not
     * objects are dropped.
     */
    private fun toJsonRecords(value: Any?): List<JSONObject> {
        if (value == null || value === JSONObject.NULL) return emptyList()
        val arr = value as? JSONArray ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun toFileEntry(o: JSONObject): CloudDriveEntry? {
        val fileId = jsonVal(o, "FileId", "fileId")
        val name = jsonVal(o, "FileName", "filename")
        // Rows without a name are skipped, and they then do not count toward the page's entry
        // count in the listing loop.
        if (name == "") return null
        val type = jsonVal(o, "Type", "type")
        val size = jsonVal(o, "Size", "size").toDoubleOrNull() ?: 0.0
        // NaN or negative sizes are stored as 0.
        val sizeLong = if (size.isNaN() || size < 0) 0L else size.toLong()
        // Type "1" marks a directory; fileId is passed for both of the last two arguments.
        return CloudDriveEntry(
            name,
            type == "1",
            sizeLong,
            fileId,
            fileId
        )
    }

    // ============================================================
    // 列目录
    // ============================================================

    private fun blockingListEntries(cfg: Pan123Config, parentFileId: String): List<CloudDriveEntry>? {
        val out = ArrayList<CloudDriveEntry>()
        // A blank parent id means the root folder "0".
        val dir = if (parentFileId.trim() == "") PAN123_ROOT_ID else parentFileId
        var next = "0"
        // The page loop reuses PAGE_SIZE as its bound, so one listing reads at most 100 pages of
        // 100 rows.
        outer@ for (page in 1..PAGE_SIZE) {
            // next is the server's cursor: "0" for the first page, then the previous page's Next
            // value.
            val query = "driveId=0&limit=${PAGE_SIZE}&next=$next&orderBy=file_name&orderDirection=asc" +
                "&parentFileId=${Uri.encode(dir)}&event=homeListFile&operateType=1" +
                "&trashed=false&inDirectSpace=False&fileCategory=0&OnlyLookAbnormalFile=0"
            val data = blockingRequest("/api/file/list/new", "GET", query, "", "web", cfg)
            if (data == null) {
                // Failure on the first page returns null; on a later page the rows already
                // collected are kept.
                if (page == 1) return null
                break@outer
            }
            val root: JSONObject
            try { root = JSONObject(data) } catch (_: JSONException) {
                lastStatus = "列目录解析失败"; break@outer
            }
            // A present but empty InfoList is a valid empty folder, while a missing key stops the
            // loop and still returns the non-null list gathered so far.
            val hasInfo = root.has("InfoList") || root.has("infoList")
            val rawInfo = if (root.has("InfoList")) root.get("InfoList") else root.opt("infoList")
            val rows = toJsonRecords(rawInfo)
            if (rows.isEmpty() && !hasInfo) { lastStatus = "列目录无 InfoList"; break@outer }
            var pageCount = 0
            for (row in rows) {
                val e = toFileEntry(row)
                if (e != null) { out.add(e); pageCount++ }
            }
            val nxt = jsonVal(root, "Next")
            // Paging stops on Next "-1" or a short page; e.g. 100 kept rows with Next "100"
            // requests again, 40 kept rows stops.
            if (nxt == "-1" || pageCount < PAGE_SIZE) break@outer
            // A Next value that is not an integer also ends paging.
            next = nxt.toIntOrNull()?.toString() ?: break@outer
        }
        // Directories sort before files, then names compare case-insensitively, so "b" comes
        // before "C".
        out.sortWith { a, b ->
            when {
                a.isDirectory != b.isDirectory -> if (a.isDirectory) -1 else 1
                else -> a.name.lowercase().compareTo(b.name.lowercase())
            }
        }
        return out
    }

    // ============================================================
    // 取下载直链（file/info + download_info），返回可直链字符串
    // ============================================================

    private fun blockingGetDownloadUrl(cfg: Pan123Config, fileId: String): String {
        // Step one asks file/info for the record holding Etag, S3KeyFlag, name and size.
        val infoBody = JSONObject()
            .put("driveId", 0)
            .put("fileIdList", JSONArray().put(JSONObject().put("FileId", fileId)))
            .toString()
        val infoData = blockingRequest("/api/file/info", "POST", "", infoBody, "web", cfg) ?: return ""
        val root: JSONObject
        val etag: String
        val s3Key: String
        val filename: String
        val size: Long
        try {
            root = JSONObject(infoData)
            // Here the lower-case "infoList" key is tried first; only the first record is used.
            val rows = toJsonRecords(if (root.has("infoList")) root.get("infoList") else root.opt("InfoList"))
            if (rows.isEmpty()) { lastStatus = "file/info 无 infoList"; return "" }
            val record = rows[0]
            etag = jsonVal(record, "Etag", "etag")
            s3Key = jsonVal(record, "S3KeyFlag", "s3keyFlag", "s3KeyFlag")
            filename = jsonVal(record, "FileName", "filename")
            val sz = jsonVal(record, "Size", "size").toDoubleOrNull() ?: 0.0
            size = if (sz.isNaN()) 0L else sz.toLong()
        } catch (_: JSONException) { lastStatus = "file/info 解析失败"; return "" }
        // Without an Etag the second request is not made and "" is returned.
        if (etag == "") { lastStatus = "file/info 缺 Etag（无法取直链）"; return "" }

        // Step two is sent with the "android" platform header; an empty file name is replaced by
        // the Etag.
        val dlJson = JSONObject()
            .put("driveId", 0)
            .put("FileID", fileId)
            .put("FileName", if (filename == "") etag else filename)
            .put("Etag", etag)
            .put("S3KeyFlag", s3Key)
            .put("Size", size)
            .put("Type", 0)
            .toString()
        val data = blockingRequest("/api/file/download_info", "POST", "", dlJson, "android", cfg)
            ?: return ""
        return try {
            // Takes the first non-empty of several field spellings; an empty result is still
            // returned, with a status explaining it.
            val url = jsonVal(JSONObject(data), "DownloadURL", "downloadURL", "downloadUrl", "url")
            if (url == "") { lastStatus = "download_info 无直链字段" }
            url
        } catch (_: JSONException) {
            lastStatus = "download_info 响应非 JSON"; ""
        }
    }

    // ============================================================
    // 公开 API（suspend）
    // ============================================================

    /** CloudDriveAdapter 统一入口 */
    override suspend fun testConnection(session: CloudDriveSession): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val cfg = parsePan123Config(session.config)
        // An empty token fails at once without a network call.
        if (cfg.accessToken == "") { lastStatus = "无 AccessToken（未登录）"; return@withContext false }
        // Listing the root doubles as the connection check; only a first-page failure yields
        // false.
        val r = blockingListEntries(cfg, PAN123_ROOT_ID)
        if (r == null) return@withContext false
        lastStatus = "连接成功"
        true
    }

    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? = kotlinx.coroutines.withContext(Dispatchers.IO) {
        blockingListEntries(parsePan123Config(session.config), dirId)
    }

    /** 列目录（parentId 为空即根目录 0） */
    suspend fun listEntriesTyped(cfg: Pan123Config, parentId: String): List<CloudDriveEntry>? = kotlinx.coroutines.withContext(Dispatchers.IO) {
        blockingListEntries(cfg, parentId)
    }

    /** 取单个文件下载直链 */
    suspend fun getDownloadUrl(cfg: Pan123Config, fileId: String): String = kotlinx.coroutines.withContext(Dispatchers.IO) {
        blockingGetDownloadUrl(cfg, fileId)
    }

    /** 打开 Range 字节流（end 为 -1 时读到文件末尾） */
    override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
        // The link is resolved again on every call, so each range open costs two API requests
        // before the download.
        val cfg = parsePan123Config(session.config)
        val url = blockingGetDownloadUrl(cfg, fileId)
        if (url == "") return null
        // end -1 gives an open range: start 100 yields "bytes=100-", while start 0 and end 99
        // yields "bytes=0-99", 100 bytes inclusive.
        val rangeHeader = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", uaOf(cfg))
                .header("Range", rangeHeader)
                .header("Accept", "*/*")
                .get()
                .build()
            val resp = http.newCall(req).execute()
            // On 200 or 206 the open response goes to the caller, who must close it; other codes
            // are closed here and null is returned.
            if (resp.code != 200 && resp.code != 206) {
                lastFailure = failureFromHttp(resp.code); lastStatus = "下载 HTTP ${resp.code}"
                resp.close(); null
            } else resp
        } catch (e: Exception) {
            lastStatus = "下载异常: ${e.message}"; null
        }
    }

    /** 下载指定 Range 的字节 */
    suspend fun downloadRange(
        config: Map<String, String>,
        fileId: String,
        start: Long,
        end: Long,
    ): ByteArray? = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val cfg = parsePan123Config(config)
        // Like blockingOpenRange, this first resolves a fresh direct link for the file.
        val url = blockingGetDownloadUrl(cfg, fileId)
        if (url == "") return@withContext null
        try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", uaOf(cfg))
                .header("Range", "bytes=$start-$end")
                .header("Accept", "*/*")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                if ((resp.code != 200 || start != 0L) && resp.code != 206) { lastFailure = failureFromHttp(resp.code); lastStatus = "下载 HTTP ${resp.code}"; return@withContext null }
                // The whole body is read into memory, so large ranges cost as much heap as their
                // length.
                resp.body?.bytes()
            }
        } catch (e: Exception) {
            lastStatus = "下载异常: ${e.message}"; null
        }
    }

    companion object {
        private const val BASE_URL = "https://api.123278.com/b"
        /**
         * Used both as the page limit sent to the server and as the cap on pages read.
         */
        private const val PAGE_SIZE = 100
        const val PAN123_ROOT_ID = "0"
        /** 默认 UA（配置未填 ua 时使用） */
        const val PAN123_PLAY_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36"
        /** 登录页地址 */
        const val PAN123_LOGIN_URL = "https://www.123pan.com/login"

        /** 解析 token payload 的 username 字段用于展示账号 */
        fun pan123AccountOf(accessToken: String): String {
            // An empty token yields an empty account name.
            if (accessToken == "") return ""
            return try {
                val parts = accessToken.split(".")
                if (parts.size < 2) return ""
                // The payload segment is base64url; it is mapped to the standard alphabet before
                // decoding.
                var seg = parts[1].replace("-", "+").replace("_", "/")
                // Padded to a multiple of four: a 22-character segment gains "==" to reach 24.
                while (seg.length % 4 != 0) seg += "="
                val payload = String(android.util.Base64.decode(seg, android.util.Base64.DEFAULT), Charsets.UTF_8)
                val o = JSONObject(payload)
                // Any decoding or JSON error, or a null or missing username, yields "".
                if (o.isNull("username")) "" else o.opt("username")?.toString() ?: ""
            } catch (_: Exception) { "" }
        }

        /** config Map -> Pan123Config（接受 Map<String,String>） */
        fun parsePan123Config(raw: Map<String, String>): Pan123Config = Pan123Config(
            name = raw["name"].orEmpty(),
            dir = raw["dir"].orEmpty(),
            accessToken = raw["accessToken"].orEmpty(),
            ua = raw["ua"].orEmpty(),
        ).let { if (it.dir.trim() == "") it.copy(dir = "") else it }

        /** 判断视频扩展 */
        fun isPan123VideoFile(name: String): Boolean {
            val n = name.lowercase()
            // Matches when the lowercased name ends with any entry of CLOUD_VIDEO_EXTENSIONS, so
            // the name's letter case does not matter.
            return CLOUD_VIDEO_EXTENSIONS.any { n.endsWith(it) }
        }
    }
}

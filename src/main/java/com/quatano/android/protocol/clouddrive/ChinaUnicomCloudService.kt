/*
 * Adapts a cloud drive whose JSON API is called with a Bearer access token taken from the
 * session's config map. Every API call goes through blockingCall, which delegates to blockingPost
 * and, after an AuthExpired failure, renews the tokens once, writes them back with session.rotate
 * and retries. Listing pages through results into CloudDriveEntry objects, and byte ranges are
 * read by first asking the API for a download URL. lastStatus and lastFailure are shared by all
 * calls and describe whichever request wrote last.
 */
package com.quatano.android.protocol.clouddrive

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 联通云盘 CloudDriveAdapter:登录页捕获的 accessToken 以 Bearer 调 JSON 接口;
 * 凭证失效(401/403)时用 refreshToken 换新 token 重试一次,新 token 写回 session。
 */
class ChinaUnicomCloudService(private val http: OkHttpClient) : CloudDriveAdapter {
    override val protocol = "Unicom"
    override val displayName = "联通云盘"

    @Volatile override var lastStatus: String = ""
    @Volatile override var lastFailure: CloudDriveFailure = CloudDriveFailure.None

    override fun isVideoFile(name: String): Boolean = CLOUD_VIDEO_EXTENSIONS.any { name.lowercase().endsWith(it) }

    /**
     * Missing keys become empty strings: an empty accessToken means no Authorization header, and
     * an empty refreshToken turns off renewal in blockingCall.
     */
    private fun parseUnicomConfig(raw: Map<String, String>) = UnicomConfig(
        name = raw["name"].orEmpty(),
        dir = raw["dir"].orEmpty(),
        accessToken = raw["accessToken"].orEmpty(),
        refreshToken = raw["refreshToken"].orEmpty(),
        ua = raw["ua"].orEmpty(),
    )

    /** POST JSON;HTTP 非 200 或 code 非 0 时返 null,否则返 data 节点。 */
    private fun blockingPost(cfg: UnicomConfig, path: String, body: JSONObject): JSONObject? {
        // Reset first, so a null caused by a non-zero code or an exception leaves None, and
        // blockingCall retries only after an HTTP failure.
        lastFailure = CloudDriveFailure.None
        val rb = Request.Builder().url(API_BASE + path)
            .header("User-Agent", cfg.ua.ifBlank { UNICOM_UA })
            .post(body.toString().toRequestBody(JSON_MEDIA))
        if (cfg.accessToken.isNotEmpty()) rb.header("Authorization", "Bearer ${cfg.accessToken}")
        return try {
            // use closes the response on every path, including the early returns inside the
            // lambda, because it is inline with a finally block.
            http.newCall(rb.build()).execute().use { resp ->
                if (resp.code != 200) {
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "HTTP ${resp.code}"
                    return null
                }
                // A missing body becomes an empty string, which JSONObject rejects with an
                // exception that the catch below turns into null.
                val obj = JSONObject(resp.body?.string().orEmpty().trim())
                if (obj.optInt("code", -1) != 0) {
                    lastStatus = "code=${obj.opt("code")} ${obj.optString("message")}"
                    return null
                }
                // A success reply without a data object yields an empty object rather than null,
                // so callers read defaults instead of seeing a failure.
                obj.optJSONObject("data") ?: JSONObject()
            }
        } catch (e: Exception) {
            lastStatus = "请求异常: ${e.message}"
            null
        }
    }

    /** 带一次凭证续期重试的 API 调用。 */
    private fun blockingCall(session: CloudDriveSession, path: String, body: JSONObject): JSONObject? {
        val cfg = parseUnicomConfig(session.config)
        val r = blockingPost(cfg, path, body)
        // Renewal needs all three: a failed call, a failure classified as AuthExpired, and a
        // stored refresh token; otherwise the first result is final.
        if (r != null || lastFailure != CloudDriveFailure.AuthExpired || cfg.refreshToken.isEmpty()) return r
        // The access token is cleared so the refresh request carries no Authorization header.
        val data = blockingPost(cfg.copy(accessToken = ""), "/api/auth/refresh", JSONObject().put("refreshToken", cfg.refreshToken))
        val access = data?.optString("accessToken").orEmpty()
        if (access.isEmpty()) {
            lastFailure = CloudDriveFailure.AuthExpired
            lastStatus = "登录已失效，请重新登录"
            return null
        }
        // The old refresh token is kept when the reply omits a new one; data cannot be null here
        // because the empty-access case already returned.
        val refresh = data!!.optString("refreshToken").ifEmpty { cfg.refreshToken }
        // Merging keeps every other config key; the retry below reads the new tokens back from the
        // session.
        session.rotate(session.config + mapOf("accessToken" to access, "refreshToken" to refresh))
        return blockingPost(parseUnicomConfig(session.config), path, body)
    }

    private fun blockingListDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? {
        val out = ArrayList<CloudDriveEntry>()
        var page = 1
        while (true) {
            val body = JSONObject().put("parentId", dirId).put("pageNum", page).put("pageSize", PAGE_SIZE)
            // A failed first page fails the listing; a later failure keeps what was collected.
            val data = blockingCall(session, "/api/file/list", body) ?: return if (page == 1) null else out
            val files = data.optJSONArray("files")
            for (i in 0 until (files?.length() ?: 0)) {
                val it = files!!.optJSONObject(i) ?: continue
                val id = it.optString("id")
                val isDir = it.optString("type") == "folder"
                // Folders get size 0; the path joins dirId and id, e.g. dirId "a" and id "b" give
                // "a/b", while a root listing with an empty dirId gives "/b".
                out.add(CloudDriveEntry(it.optString("name"), isDir, if (isDir) 0L else it.optLong("size"), id, "$dirId/$id"))
            }
            // A missing hasMore reads as false and ends paging.
            if (!data.optBoolean("hasMore")) return out
            page++
        }
    }

    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? =
        withContext(Dispatchers.IO) { blockingListDir(session, dirId) }

    override suspend fun testConnection(session: CloudDriveSession): Boolean = withContext(Dispatchers.IO) {
        if (session.opt("accessToken").isEmpty()) {
            lastStatus = "无 AccessToken（未登录）"
            return@withContext false
        }
        // The root listing serves as the probe; on failure lastStatus keeps the message of the
        // failed request.
        val ok = blockingListDir(session, "") != null
        if (ok) lastStatus = "连接成功"
        ok
    }

    override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
        val url = blockingCall(session, "/api/file/download", JSONObject().put("fileId", fileId))?.optString("url").orEmpty()
        if (url.isEmpty()) return null
        // end -1 means open-ended, e.g. start 100 gives bytes=100-, while start 0 and end 99 give
        // bytes=0-99.
        val range = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
        return try {
            val req = Request.Builder().url(url).header("Range", range)
                .header("User-Agent", parseUnicomConfig(session.config).ua.ifBlank { UNICOM_UA }).get().build()
            val resp = http.newCall(req).execute()
            // The caller owns and must close a returned 200 or 206 response; any other status is
            // closed here.
            if (resp.code == 200 || resp.code == 206) resp else {
                lastFailure = failureFromHttp(resp.code)
                lastStatus = "range HTTP ${resp.code}"
                resp.close()
                null
            }
        } catch (e: Exception) {
            lastStatus = "range err ${e.message}"
            null
        }
    }

    companion object {
        private const val API_BASE = "https://panservice.mail.wo.cn"
        private const val PAGE_SIZE = 100
        private const val UNICOM_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36"
    }
}

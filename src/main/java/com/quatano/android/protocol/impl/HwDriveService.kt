/*
 * Talks to a drive REST API through an OAuth authorization-code flow: buildAuthorizeUrl produces
 * the consent URL, and exchangeCode turns the returned code into a Config with tokens and an
 * expiry. blockingToken serves both that exchange and refresh. Before listing or reading,
 * blockingValid renews tokens that expire within a minute and caches the result under the caller's
 * old access token, so callers still holding the old Config get the renewed one. listDir follows
 * cursors page by page, scanRecursive walks folders for video files, and blockingOpenRange streams
 * byte ranges.
 */
package com.quatano.android.protocol.impl

import android.net.Uri
import com.quatano.android.protocol.clouddrive.CLOUD_VIDEO_EXTENSIONS
import com.quatano.android.protocol.clouddrive.CloudDriveEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * 华为云盘（Drive Kit REST）：OAuth 授权码换 token，列目录，按 Range 读文件内容。
 * [Config.baseUrl] 为 Drive API 基址（空则 [DEFAULT_BASE]）；token 过期且有 refreshToken 时先续期。
 */
class HwDriveService(private val http: OkHttpClient) {

    /**
     * Immutable; token changes produce copies, so callers have to keep the Config returned by
     * exchangeCode.
     */
    data class Config(
        val name: String = "",
        val clientId: String = "",
        val clientSecret: String = "",
        val redirectUri: String = "",
        val baseUrl: String = "",
        val accessToken: String = "",
        val refreshToken: String = "",
        /** 毫秒时间戳；0 表示未知（不续期）。 */
        val expiresAt: Long = 0L,
        val rootPath: String = "",
    )

    /** 续期结果按旧 accessToken 缓存，免得每次请求都续期。 */
    private val renewed = ConcurrentHashMap<String, Config>()

    fun buildAuthorizeUrl(cfg: Config, state: String): String = "$OAUTH_BASE/authorize?" + listOf(
        "response_type=code",
        "access_type=offline",
        "client_id=${Uri.encode(cfg.clientId)}",
        "redirect_uri=${Uri.encode(cfg.redirectUri)}",
        "scope=${Uri.encode(SCOPE)}",
        "state=${Uri.encode(state)}",
    ).joinToString("&")

    /** 授权码换 token；失败时返回 accessToken 为空的 [cfg]。 */
    suspend fun exchangeCode(cfg: Config, code: String): Config = withContext(Dispatchers.IO) {
        /**
         * The redirect URI sent here is the same cfg.redirectUri used in buildAuthorizeUrl.
         */
        blockingToken(cfg, "grant_type=authorization_code&code=${Uri.encode(code)}&redirect_uri=${Uri.encode(cfg.redirectUri)}")
            ?: cfg.copy(accessToken = "")
    }

    private fun blockingToken(cfg: Config, grant: String): Config? {
        // Client credentials are appended to whatever grant the caller passes, so code exchange
        // and refresh share one request path.
        val form = "$grant&client_id=${Uri.encode(cfg.clientId)}&client_secret=${Uri.encode(cfg.clientSecret)}"
        val req = Request.Builder().url("$OAUTH_BASE/token")
            .post(form.toRequestBody("application/x-www-form-urlencoded".toMediaType())).build()
        // A network error, a non-200 reply, unparsable JSON and a reply without access_token all
        // end in null.
        val obj = runCatching {
            http.newCall(req).execute().use { if (it.code == 200) JSONObject(it.body?.string().orEmpty()) else null }
        }.getOrNull() ?: return null
        val access = obj.optString("access_token")
        if (access.isEmpty()) return null
        // expires_in counts seconds, e.g. 3600 becomes now plus 3,600,000 ms; a missing or
        // non-positive value stores 0, which blockingValid never renews.
        val exp = obj.optLong("expires_in")
        return cfg.copy(
            accessToken = access,
            refreshToken = obj.optString("refresh_token").ifEmpty { cfg.refreshToken },
            expiresAt = if (exp > 0) System.currentTimeMillis() + exp * 1000L else 0L,
        )
    }

    /** 过期（或 60 秒内过期）且有 refreshToken 时续期；续期失败沿用原 token。 */
    private fun blockingValid(cfg: Config): Config {
        // A stale Config passed again picks up its earlier renewal instead of refreshing a second
        // time.
        val c = renewed[cfg.accessToken] ?: cfg
        // Renewal is skipped when the expiry is unknown, more than 60 s away, or no refresh token
        // exists; an expiry 30 s from now renews.
        if (c.expiresAt == 0L || c.expiresAt > System.currentTimeMillis() + 60_000 || c.refreshToken.isEmpty()) return c
        val r = blockingToken(c, "grant_type=refresh_token&refresh_token=${Uri.encode(c.refreshToken)}") ?: return c
        // Keyed by the caller's original token, not the one in c, so later calls with the same
        // stale Config find this entry.
        renewed[cfg.accessToken] = r
        return r
    }

    /**
     * Trailing slashes are trimmed so appended paths never contain a double slash.
     */
    private fun baseOf(cfg: Config): String = cfg.baseUrl.ifBlank { DEFAULT_BASE }.trimEnd('/')

    /** 列一层目录（folderId 为空即根目录）；请求失败抛 IOException。 */
    suspend fun listDir(cfg: Config, folderId: String): List<CloudDriveEntry> = withContext(Dispatchers.IO) {
        val c = blockingValid(cfg)
        val parent = folderId.ifBlank { ROOT_ID }
        val out = ArrayList<CloudDriveEntry>()
        var cursor = ""
        do {
            val url = "${baseOf(c)}/drive/v1/files?queryParam=${Uri.encode("'$parent' in parentFolder")}" +
                "&fields=*&pageSize=100" + if (cursor.isEmpty()) "" else "&cursor=${Uri.encode(cursor)}"
            val req = Request.Builder().url(url).header("Authorization", "Bearer ${c.accessToken}").get().build()
            val obj = http.newCall(req).execute().use {
                // A non-200 page throws, discarding entries from earlier pages; the exception also
                // propagates out of scanRecursive.
                if (it.code != 200) throw IOException("HTTP ${it.code}")
                JSONObject(it.body?.string().orEmpty())
            }
            val files = obj.optJSONArray("files")
            for (i in 0 until (files?.length() ?: 0)) {
                val f = files!!.optJSONObject(i) ?: continue
                val isDir = f.optString("mimeType") == FOLDER_MIME
                // Folders are recognised by mime type and get size 0; the path joins parent and
                // id, e.g. a root child "x" gives "root/x".
                out.add(CloudDriveEntry(f.optString("fileName"), isDir, if (isDir) 0L else f.optLong("size"), f.optString("id"), "$parent/${f.optString("id")}"))
            }
            // A missing nextCursor reads as empty and ends the loop.
            cursor = obj.optString("nextCursor")
        } while (cursor.isNotEmpty())
        out
    }

    /** 递归收集视频文件（深度上限 [MAX_DEPTH]）。 */
    suspend fun scanRecursive(cfg: Config, rootId: String, depth: Int = 0): List<CloudDriveEntry> {
        // Depth 0 is the starting folder, so 11 levels are listed and anything deeper is skipped.
        if (depth > MAX_DEPTH) return emptyList()
        val videos = ArrayList<CloudDriveEntry>()
        for (e in listDir(cfg, rootId)) {
            // The original cfg is passed on, so blockingValid runs again for each folder and
            // relies on the renewed cache.
            if (e.isDirectory) videos.addAll(scanRecursive(cfg, e.id, depth + 1))
            else if (CLOUD_VIDEO_EXTENSIONS.any { e.name.lowercase().endsWith(it) }) videos.add(e)
        }
        return videos
    }

    /** 供本地代理：按 Range 读文件内容（end 为 -1 读到末尾）；返回上游应答（含失败状态）由调用方关闭，网络异常返 null。 */
    fun blockingOpenRange(cfg: Config, fileId: String, start: Long, end: Long): Response? {
        val c = blockingValid(cfg)
        val range = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
        val req = Request.Builder().url("${baseOf(c)}/drive/v1/files/${Uri.encode(fileId)}?form=content")
            .header("Authorization", "Bearer ${c.accessToken}").header("Range", range).get().build()
        return try {
            // Any status, errors included, goes back to the caller, who must close it; only an
            // IOException becomes null.
            http.newCall(req).execute()
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        private const val DEFAULT_BASE = "https://driveapis.cloud.huawei.com.cn"
        private const val OAUTH_BASE = "https://oauth-login.cloud.huawei.com/oauth2/v3"
        private const val SCOPE = "openid https://www.huawei.com/auth/drive.readonly"
        private const val ROOT_ID = "root"
        private const val FOLDER_MIME = "application/vnd.huawei-apps.folder"
        private const val MAX_DEPTH = 10
    }
}

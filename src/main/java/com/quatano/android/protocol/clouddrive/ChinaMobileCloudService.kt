/*
 * Talks to the China Mobile cloud drive's JSON API to list folders and open byte-range streams.
 * Every API call goes through blockingPost, which signs the JSON body with cmccCalSign and sends
 * the stored Basic credential. Listing and download first resolve the personal-cloud host with
 * blockingApiHost, which uses a configured apiHost or else queries the route policy and writes the
 * answer back through session.rotate. Config is parsed again from session.config on each call, so
 * a host written back is picked up next time. lastStatus and lastFailure belong to the instance,
 * and each request overwrites them.
 */
package com.quatano.android.protocol.clouddrive

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 中国移动云盘(protocol="CMCC")的共用常量与辅助函数。
 *
 * 鉴权:Authorization = "Basic <base64(o:account:t)>",account 取解码后的第二段。
 */

const val CMCC_ROOT_ID = "/"

const val CMCC_LOGIN_URL = "https://caiyun.139.com/"

/** 取流请求所用的 User-Agent。 */
const val CMCC_PLAY_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "Chrome/120.0.0.0 Safari/537.36"

/**
 * md5Hex uses the lowercase table and encodeURIComponent uses the uppercase one; the signature
 * depends on both cases.
 */
private const val HEX_LOWER = "0123456789abcdef"
private const val HEX_UPPER = "0123456789ABCDEF"
private const val PAGE_SIZE = 100
/**
 * Alphabet for the 16-character nonce that blockingPost puts in mcloud-sign.
 */
private const val RAND_POOL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
private const val ROUTE_URL = "https://user-njs.yun.139.com/user/route/qryRoutePolicy"

internal val JSON_MEDIA: MediaType = "application/json".toMediaType()

/**
 * The name is lowercased first, so "Movie.MKV" matches ".mkv".
 */
fun isCmccVideoFile(name: String): Boolean {
    val l = name.lowercase()
    return CLOUD_VIDEO_EXTENSIONS.any { l.endsWith(it) }
}

/** 剥掉值前误带的方案前缀(Basic/Bearer/Token)。 */
fun cmccStripAuthScheme(v: String): String {
    // A blank value is returned as it is, without trimming.
    if (v.trim().isEmpty()) return v
    var s = v.trimStart()
    val sp = s.indexOf(' ')
    // A scheme word is stripped only when the first space falls within the first 8 characters:
    // "Bearer abc" has its space at 6, so the result is "abc".
    if (sp in 1..8) {
        val head = s.substring(0, sp).lowercase()
        if (head == "basic" || head == "bearer" || head == "token") {
            s = s.substring(sp + 1).trimStart()
        }
    }
    return s
}

/** 优先显式填的 account,否则从 Basic 解码的 o:a:t 里取第二段;解不出则为空。 */
fun cmccAccountOf(cfg: CmccConfig): String {
    if (cfg.account.isNotEmpty()) return cfg.account
    return try {
        // Invalid Base64 throws and is caught below, giving "". ISO_8859_1 maps each byte to one
        // char, so the split on ':' works on the raw bytes.
        val tok = android.util.Base64.decode(cmccStripAuthScheme(cfg.authorization), android.util.Base64.DEFAULT)
        String(tok, Charsets.ISO_8859_1).split(':').getOrElse(1) { "" }
    } catch (e: Exception) { "" }
}

/**
 * The authorization is stripped here, so blockingPost can prefix "Basic " exactly once. A dir that
 * is only whitespace becomes "".
 */
fun parseCmccConfig(raw: Map<String, String>) = CmccConfig(
    name = raw["name"].orEmpty(),
    dir = raw["dir"].orEmpty(),
    authorization = cmccStripAuthScheme(raw["authorization"].orEmpty()),
    account = raw["account"].orEmpty(),
    ua = raw["ua"].orEmpty(),
    apiHost = raw["apiHost"].orEmpty(),
).let { if (it.dir.trim().isEmpty()) it.copy(dir = "") else it }

/**
 * 正文签名:sign = upper(md5(md5(b64(排序(encodeURIComponent(body)))) + md5(ts:randStr)))。
 */
fun cmccCalSign(body: String, ts: String, randStr: String): String {
    // The signature covers the sorted characters of the encoded body, so it does not depend on key
    // order, only on which characters appear.
    val sorted = encodeURIComponent(body).toCharArray().sorted().joinToString("")
    val b64 = Base64.encodeToString(sorted.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    // The timestamp and nonce enter as md5("ts:rand"), and the two inner digests are concatenated
    // before the outer md5.
    return md5Hex(md5Hex(b64) + md5Hex("$ts:$randStr")).uppercase()
}

/** 按 JS encodeURIComponent 规则对 UTF-8 字节做百分号编码(大写十六进制)。 */
private fun encodeURIComponent(s: String): String {
    val sb = StringBuilder(s.length * 3)
    // Encoding works on UTF-8 bytes, not chars: 'é' becomes "%C3%A9", and a space (0x20) becomes
    // "%20".
    for (b in s.toByteArray(Charsets.UTF_8)) {
        val i = b.toInt() and 0xff
        val c = i.toChar()
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_' || c == '.' ||
            c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')'
        ) {
            sb.append(c)
        } else {
            sb.append('%').append(HEX_UPPER[i shr 4]).append(HEX_UPPER[i and 0xf])
        }
    }
    return sb.toString()
}

/** 字符串 UTF-8 字节的 MD5,小写十六进制。 */
private fun md5Hex(s: String): String {
    val d = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
    // Each of the 16 digest bytes gives two lowercase hex chars, 32 chars in all.
    return buildString(32) { for (b in d) { val i = b.toInt() and 0xff; append(HEX_LOWER[i shr 4]); append(HEX_LOWER[i and 0xf]) } }
}

/**
 * 中国移动云盘 CloudDriveAdapter:Basic 鉴权 + mcloud-sign 签名的 JSON 接口。
 * 个人云基址取 config.apiHost,为空时经 qryRoutePolicy 查询并写回 session。
 */
class ChinaMobileCloudService(private val http: OkHttpClient) : CloudDriveAdapter {
    override val protocol = "CMCC"
    override val displayName = "移动云盘"

    @Volatile override var lastStatus: String = ""
    @Volatile override var lastFailure: CloudDriveFailure = CloudDriveFailure.None

    override fun isVideoFile(name: String): Boolean = isCmccVideoFile(name)

    /** 签名 POST;HTTP 非 200 或 success 非 true 时返 null,否则返 data 节点。 */
    private fun blockingPost(cfg: CmccConfig, url: String, body: JSONObject): JSONObject? {
        // Reset so the failure category reflects only this call.
        lastFailure = CloudDriveFailure.None
        val text = body.toString()
        // The same ts and rand go into both the header and the signature; the server can check one
        // against the other.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val rand = (1..16).map { RAND_POOL.random() }.joinToString("")
        val req = Request.Builder().url(url)
            .header("Authorization", "Basic ${cfg.authorization}")
            .header("User-Agent", cfg.ua.ifBlank { CMCC_PLAY_UA })
            .header("x-yun-api-version", "v1")
            .header("mcloud-sign", "$ts,$rand,${cmccCalSign(text, ts, rand)}")
            .post(text.toRequestBody(JSON_MEDIA))
            .build()
        return try {
            // use closes the response even on the early return null inside the lambda, because use
            // is inline and closes in finally.
            http.newCall(req).execute().use { resp ->
                if (resp.code != 200) {
                    lastFailure = failureFromHttp(resp.code)
                    lastStatus = "HTTP ${resp.code}"
                    return null
                }
                // An empty body makes JSONObject throw; the catch below turns that into null.
                val obj = JSONObject(resp.body?.string().orEmpty().trim())
                if (!obj.optBoolean("success")) {
                    lastStatus = "${obj.optString("code")} ${obj.optString("message")}"
                    return null
                }
                // A missing data node still yields an object, so callers can treat null alone as
                // failure.
                obj.optJSONObject("data") ?: JSONObject()
            }
        } catch (e: Exception) {
            lastStatus = "请求异常: ${e.message}"
            null
        }
    }

    private fun blockingApiHost(session: CloudDriveSession, cfg: CmccConfig): String {
        // Once a host has been written back through rotate, later parses find apiHost set, and the
        // route query is skipped.
        if (cfg.apiHost.isNotBlank()) return cfg.apiHost
        val user = JSONObject().put("userType", 1).put("accountType", 1).put("accountName", cmccAccountOf(cfg))
        val list = blockingPost(cfg, ROUTE_URL, JSONObject().put("userInfo", user).put("modAddrType", 1))
            ?.optJSONArray("routePolicyList") ?: return ""
        // The first entry whose modName is "personal" supplies httpsUrl.
        val host = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .firstOrNull { it.optString("modName") == "personal" }?.optString("httpsUrl").orEmpty()
        // rotate also fires onConfigRotated, so the discovered host can be persisted.
        if (host.isEmpty()) lastStatus = "路由查询无个人云地址" else session.rotate(session.config + ("apiHost" to host))
        return host
    }

    private fun blockingListDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? {
        val cfg = parseCmccConfig(session.config)
        val host = blockingApiHost(session, cfg).ifEmpty { return null }
        // A blank dirId lists the root "/".
        val parent = dirId.ifBlank { CMCC_ROOT_ID }
        val out = ArrayList<CloudDriveEntry>()
        var cursor = ""
        // The loop repeats while nextPageCursor is non-empty. A missing cursor reads as "", which
        // ends the listing.
        do {
            val page = JSONObject().put("pageCursor", cursor).put("pageSize", PAGE_SIZE)
            val body = JSONObject().put("parentFileId", parent).put("pageInfo", page)
                .put("orderBy", "updated_at").put("orderDirection", "DESC")
            // A failed first page fails the listing; a later failure keeps what was collected.
            val data = blockingPost(cfg, "$host/file/list", body) ?: return if (cursor.isEmpty()) null else out
            val items = data.optJSONArray("items")
            for (i in 0 until (items?.length() ?: 0)) {
                val it = items!!.optJSONObject(i) ?: continue
                val id = it.optString("fileId")
                val isDir = it.optString("type") == "folder"
                // Folders are given size 0 whatever the server reports.
                out.add(CloudDriveEntry(it.optString("name"), isDir, if (isDir) 0L else it.optLong("size"), id, "$parent/$id"))
            }
            cursor = data.optString("nextPageCursor")
        } while (cursor.isNotEmpty())
        return out
    }

    override suspend fun listDir(session: CloudDriveSession, dirId: String): List<CloudDriveEntry>? =
        withContext(Dispatchers.IO) { blockingListDir(session, dirId) }

    override suspend fun testConnection(session: CloudDriveSession): Boolean = withContext(Dispatchers.IO) {
        // Without a credential, no request is sent.
        if (parseCmccConfig(session.config).authorization.isBlank()) {
            lastStatus = "无 Authorization（未登录）"
            return@withContext false
        }
        // A root listing serves as the probe; only null counts as failure, so an empty root still
        // passes.
        val ok = blockingListDir(session, CMCC_ROOT_ID) != null
        if (ok) lastStatus = "连接成功"
        ok
    }

    override fun blockingOpenRange(session: CloudDriveSession, fileId: String, start: Long, end: Long): Response? {
        val cfg = parseCmccConfig(session.config)
        val host = blockingApiHost(session, cfg).ifEmpty { return null }
        // Two steps: fetch a direct link through the signed API, then GET that link without
        // signing.
        val url = blockingPost(cfg, "$host/file/getDownloadUrl", JSONObject().put("fileId", fileId))
            ?.optString("url").orEmpty()
        if (url.isEmpty()) return null
        // end = -1 asks for the rest of the file: start 100 gives "bytes=100-", while end 199
        // gives "bytes=100-199", which is 100 bytes.
        val range = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"
        return try {
            val req = Request.Builder().url(url).header("Range", range)
                .header("User-Agent", cfg.ua.ifBlank { CMCC_PLAY_UA }).get().build()
            val resp = http.newCall(req).execute()
            // On 200 or 206 the caller owns the response and must close it; any other code is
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
}

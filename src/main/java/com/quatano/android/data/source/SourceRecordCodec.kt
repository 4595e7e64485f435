/*
 * Converts media-source configurations to and from JSON array strings that are stored in
 * SharedPreferences under per-type keys. Server records go through
 * encodeServerList/decodeServerList, which wrap encodeServer/decodeServer for each element.
 * Protocol records go through encodeProtoList/decodeProtoList, which wrap encodeProto/decodeProto;
 * those branch on the media type. Encoding writes primary fields plus alias fields, and decoding
 * reads the primary field first and falls back to the aliases. Decoding is lenient: a string that
 * is not an array yields an empty list, and elements that fail are dropped. The object keeps no
 * state; splitAuthority and composeUrl convert between URLs and host/port pairs.
 */
package com.quatano.android.data.source

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.model.newSourceId
import com.quatano.android.server.MediaServerType
import org.json.JSONArray
import org.json.JSONObject

/**
 * 源配置与 SharedPreferences 中 JSON 字符串之间的编解码：
 *  - 服务器源 → [ServerSourceConfig] 列表（JSON 数组）
 *  - 协议源（[PROTOCOL_TYPES]）→ [ProtocolSourceConfig] 列表（JSON 数组）
 */
object SourceRecordCodec {

    /** 以 ProtocolSourceConfig 形式存储的 MediaSourceType。 */
    val PROTOCOL_TYPES: List<MediaSourceType> = listOf(
        MediaSourceType.SMB,
        MediaSourceType.WEBDAV,
        MediaSourceType.FTP,
        MediaSourceType.NFS,
        MediaSourceType.HUAWEI_DRIVE,
        MediaSourceType.TIANYI_CLOUD,
        MediaSourceType.CMCC_CLOUD,
        MediaSourceType.UNICOM_CLOUD,
        MediaSourceType.PAN123,
        MediaSourceType.ALIYUN_DRIVE,
        MediaSourceType.BAIDU_NETDISK,
        MediaSourceType.PAN115,
        MediaSourceType.GUANGYAPAN,
    )

    /**
     * This when has no else branch, so it must cover every MediaServerType; adding a server type
     * will not compile until it is given a key here.
     */
    fun prefsKeyOf(type: MediaServerType): String = when (type) {
        MediaServerType.EMBY -> "emby_auto_scan_configs"
        MediaServerType.JELLYFIN -> "jellyfin_auto_scan_configs"
        MediaServerType.PLEX -> "plex_auto_scan_configs"
        MediaServerType.FEINIU -> "feiniu_auto_scan_configs"
        MediaServerType.ZSPACE -> "zspace_auto_scan_configs"
    }

    /** 给定 [MediaSourceType] 返回它在 SharedPreferences 中对应的 key；无 → 空串。 */
    fun prefsKeyOf(type: MediaSourceType): String = when (type) {
        // The SMB key lacks the trailing "s" the other keys have. These strings name stored
        // entries, so changing one leaves lists saved under the old key unread.
        MediaSourceType.SMB -> "smb_auto_scan_config"
        MediaSourceType.WEBDAV -> "webdav_auto_scan_configs"
        MediaSourceType.FTP -> "ftp_auto_scan_configs"
        MediaSourceType.NFS -> "nfs_auto_scan_configs"
        MediaSourceType.HUAWEI_DRIVE -> "hwdrive_auto_scan_configs"
        MediaSourceType.TIANYI_CLOUD -> "tianyi_auto_scan_configs"
        MediaSourceType.CMCC_CLOUD -> "cmcc_auto_scan_configs"
        MediaSourceType.UNICOM_CLOUD -> "unicom_auto_scan_configs"
        MediaSourceType.PAN123 -> "pan123_auto_scan_configs"
        MediaSourceType.ALIYUN_DRIVE -> "aliyun_auto_scan_configs"
        MediaSourceType.BAIDU_NETDISK -> "baidu_auto_scan_configs"
        MediaSourceType.PAN115 -> "pan115_auto_scan_configs"
        MediaSourceType.GUANGYAPAN -> "guangyapan_auto_scan_configs"
        else -> ""
    }

    // ---- MediaServerType → ServerSourceConfig ----

    fun encodeServerList(list: List<ServerSourceConfig>): String {
        // Elements keep the list's order, and an empty list encodes to "[]".
        val arr = JSONArray()
        list.forEach { arr.put(encodeServer(it)) }
        return arr.toString()
    }

    fun decodeServerList(type: MediaServerType, raw: String): List<ServerSourceConfig> {
        // An empty or malformed string, or a JSON object instead of an array, returns an empty
        // list instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<ServerSourceConfig>()
        for (i in 0 until arr.length()) {
            // Elements that are not JSON objects are skipped, and the remaining ones keep their
            // order.
            val obj = runCatching { arr.getJSONObject(i) }.getOrNull() ?: continue
            // A record whose decoding throws is dropped on its own, so one bad entry does not lose
            // the rest of the list.
            runCatching { decodeServer(type, obj) }.getOrNull()?.let { out.add(it) }
        }
        return out
    }

    fun encodeServer(cfg: ServerSourceConfig): JSONObject = JSONObject().apply {
        put("id", cfg.id)
        put("name", cfg.name)
        // enabled is stored as the string "true" or "false". The decoders treat anything other
        // than exactly "false", including a missing key, as enabled.
        put("enabled", if (cfg.enabled) "true" else "false")
        val (host, port) = splitAuthority(cfg.baseUrl)
        put("host", host)
        if (port > 0) put("port", port.toString())
        put("username", cfg.username)
        // Plex：apiKey 优先；空则退到 password
        if (cfg.mediaType == MediaServerType.PLEX) {
            val api = cfg.apiKey.ifBlank { cfg.password }
            put("password", api)
            put("apiKey", api)
        } else {
            put("password", cfg.password)
        }
        // The full baseUrl is kept because splitAuthority drops the scheme and path. decodeServer
        // prefers this value over rebuilding a URL from host and port.
        put("baseUrl", cfg.baseUrl)
        put("libraryId", cfg.libraryId)
    }

    fun decodeServer(type: MediaServerType, o: JSONObject): ServerSourceConfig {
        val host = o.optString("host")
        val port = o.optString("port")
        // 优先读 baseUrl；为空时用 host+port 拼出来
        val baseUrl = o.optString("baseUrl").ifBlank {
            if (host.isBlank()) "" else {
                val p = port.toIntOrNull() ?: 0
                val scheme = if (host.startsWith("http")) "" else "http://"
                val portPart = if (p > 0) ":$p" else ""
                "$scheme$host$portPart"
            }
        }
        val password = o.optString("password")
        // A record without an id is given one from newSourceId on every decode, so the id is only
        // stable once it has been encoded back.
        val id = o.optString("id").ifBlank { newSourceId() }
        // The default name is the type name followed by the host, e.g. "EMBY" and "nas" give
        // "EMBYnas", or just "EMBY" when the host is blank.
        val name = o.optString("name").ifBlank { "${type.name}${if (host.isBlank()) "" else host}" }
        // The stored type comes from the caller's parameter, not from the JSON, so decoding under
        // the wrong type gives that type. For Plex the password is cleared and the token lives
        // only in apiKey.
        return ServerSourceConfig(
            name = name,
            type = type.name,
            baseUrl = baseUrl,
            username = o.optString("username"),
            password = if (type == MediaServerType.PLEX) "" else password,
            libraryId = o.optString("libraryId"),
            id = id,
            apiKey = if (type == MediaServerType.PLEX) o.optString("apiKey").ifBlank { password } else "",
            enabled = o.optString("enabled") != "false",
        )
    }

    // ---- MediaSourceType → ProtocolSourceConfig ----

    fun encodeProtoList(list: List<ProtocolSourceConfig>): String {
        // Same shape as encodeServerList: the order is kept and an empty list gives "[]".
        val arr = JSONArray()
        list.forEach { arr.put(encodeProto(it)) }
        return arr.toString()
    }

    fun decodeProtoList(type: MediaSourceType, raw: String): List<ProtocolSourceConfig> {
        // As in decodeServerList, an unparsable or non-array string returns an empty list.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<ProtocolSourceConfig>()
        for (i in 0 until arr.length()) {
            val obj = runCatching { arr.getJSONObject(i) }.getOrNull() ?: continue
            // Each element is decoded on its own; failures drop only that element.
            runCatching { decodeProto(type, obj) }.getOrNull()?.let { out.add(it) }
        }
        return out
    }

    /**
     * 把一个 [ProtocolSourceConfig] 写成 JSON 行。
     *
     * 主字段：
     *  - SMB / WebDAV / FTP / NFS：`host` / `port` / `user` / `pass` / `rootPath`
     *  - 华为云空间：`host` / `rootPath` / `clientId` / `clientSecret` / `redirectUri` / `accessToken` / `refreshToken` / `expiresAt`
     *  - 其他类型：extra 中的各字段 + `rootPath`
     *
     * 同时写入别名字段：
     *  - WebDAV: `url` / `username` / `password`（自动把 host+port 拼成 url）
     *  - NFS: `exportPath`
     *  - SMB: `share` + `dir`（由 rootPath 首段拆分）
     *  - FTP/NFS: `username` / `password`
     *  - 华为: `dir` 镜像 `rootPath`
     */
    fun encodeProto(cfg: ProtocolSourceConfig): JSONObject = JSONObject().apply {
        put("id", cfg.id)
        put("name", cfg.name)
        put("enabled", if (cfg.enabled) "true" else "false")
        // Branches on the config's own mediaType. The listed types write fixed field sets, and
        // every other type writes its extra map.
        when (cfg.mediaType) {
            MediaSourceType.SMB -> {
                put("host", cfg.host)
                val eff = cfg.effectivePort
                // The port is written only when the effective port is positive.
                if (eff > 0) put("port", eff.toString())
                put("user", cfg.user)
                put("pass", cfg.pass)
                // 别名：username/password
                put("username", cfg.user)
                put("password", cfg.pass)
                // rootPath "share/sub/path" → share + dir
                val rp = cfg.rootPath.trim('/')
                put("share", rp.substringBefore('/'))
                val sub = rp.substringAfter('/', "")
                if (sub.isNotBlank()) put("dir", "/$sub")
                put("rootPath", cfg.rootPath)
            }
            MediaSourceType.WEBDAV -> {
                // host + port → 合成一个完整的 url 字符串
                put("url", composeUrl(cfg.host, cfg.effectivePort))
                put("username", cfg.user)
                put("password", cfg.pass)
                // 同时也写拆开的字段
                if (cfg.host.isNotBlank()) put("host", cfg.host)
                // The split-out port uses the raw port, not effectivePort, so a port of 0 writes
                // no "port" key even though the url carries the effective port.
                if (cfg.port > 0) put("port", cfg.port.toString())
                if (cfg.rootPath.isNotBlank()) put("dir", cfg.rootPath)
                put("rootPath", cfg.rootPath)
            }
            MediaSourceType.FTP -> {
                put("host", cfg.host)
                // FTP 总是写入 port
                put("port", cfg.effectivePort.toString())
                put("username", cfg.user)
                put("password", cfg.pass)
                // Both naming pairs are written, so readers of either "user/pass" or
                // "username/password" find the credentials.
                put("user", cfg.user)
                put("pass", cfg.pass)
                if (cfg.rootPath.isNotBlank()) put("dir", cfg.rootPath)
                put("rootPath", cfg.rootPath)
            }
            MediaSourceType.NFS -> {
                put("host", cfg.host)
                if (cfg.port > 0) put("port", cfg.port.toString())
                // exportPath mirrors rootPath. decodeProto reads rootPath first, then exportPath,
                // then dir, so the fixed "/" in dir is only reached when both are blank.
                put("exportPath", cfg.rootPath)
                if (cfg.rootPath.isNotBlank()) put("dir", "/")
                // Unlike SMB and FTP, NFS credentials are written only when they are non-blank.
                if (cfg.user.isNotBlank()) { put("user", cfg.user); put("username", cfg.user) }
                if (cfg.pass.isNotBlank()) { put("pass", cfg.pass); put("password", cfg.pass) }
                put("rootPath", cfg.rootPath)
            }
            MediaSourceType.HUAWEI_DRIVE -> {
                put("host", cfg.host)
                if (cfg.rootPath.isNotBlank()) put("dir", cfg.rootPath)
                put("rootPath", cfg.rootPath)
                put("clientId", cfg.clientId)
                put("clientSecret", cfg.clientSecret)
                put("redirectUri", cfg.redirectUri)
                put("accessToken", cfg.accessToken)
                put("refreshToken", cfg.refreshToken)
                // expiresAt is omitted when it is not positive; decodeProto turns a missing or
                // non-numeric value back into 0.
                if (cfg.expiresAt > 0) put("expiresAt", cfg.expiresAt.toString())
            }
            else -> {
                // 其他类型：写回 extra + rootPath
                cfg.extra.forEach { (k, v) -> put(k, v) }
                if (cfg.rootPath.isNotBlank()) put("dir", cfg.rootPath)
                put("rootPath", cfg.rootPath)
            }
        }
    }

    fun decodeProto(type: MediaSourceType, o: JSONObject): ProtocolSourceConfig {
        val id = o.optString("id").ifBlank { newSourceId() }
        val name = o.optString("name").ifBlank { type.label }
        // Same rule as for servers: only the exact string "false" disables the source.
        val enabled = o.optString("enabled") != "false"
        return when (type) {
            MediaSourceType.SMB -> ProtocolSourceConfig(
                name = name, type = type.name, id = id,
                host = o.optString("host"),
                port = o.optString("port").toIntOrNull() ?: 0,
                user = o.optString("user").ifBlank { o.optString("username") },
                pass = o.optString("pass").ifBlank { o.optString("password") },
                rootPath = o.optString("rootPath").ifBlank {
                    // fallback：share + dir → rootPath
                    o.optString("share").trim('/').let { share ->
                        val sub = o.optString("dir").trim('/')
                        // Fallback used when rootPath is blank. Share "Media" with dir "/Movies"
                        // gives "Media/Movies", a blank share with dir "x" gives "x", and both
                        // blank give "".
                        when {
                            share.isBlank() && sub.isBlank() -> ""
                            else -> listOf(share, sub).filter { it.isNotBlank() }.joinToString("/")
                        }
                    }
                },
                enabled = enabled,
            )
            MediaSourceType.WEBDAV -> {
                // 拆开字段优先，否则从 url 解析 host+port
                val urlParts = splitAuthority(o.optString("url"))
                ProtocolSourceConfig(
                    name = name, type = type.name, id = id,
                    host = o.optString("host").ifBlank { urlParts.first },
                    port = o.optString("port").toIntOrNull() ?: urlParts.second,
                    user = o.optString("user").ifBlank { o.optString("username") },
                    pass = o.optString("pass").ifBlank { o.optString("password") },
                    rootPath = o.optString("rootPath").ifBlank { o.optString("dir") },
                    enabled = enabled,
                )
            }
            MediaSourceType.FTP -> ProtocolSourceConfig(
                name = name, type = type.name, id = id,
                host = o.optString("host"),
                port = o.optString("port").toIntOrNull() ?: 0,
                user = o.optString("user").ifBlank { o.optString("username") },
                pass = o.optString("pass").ifBlank { o.optString("password") },
                rootPath = o.optString("rootPath").ifBlank { o.optString("dir") },
                enabled = enabled,
            )
            MediaSourceType.NFS -> ProtocolSourceConfig(
                name = name, type = type.name, id = id,
                host = o.optString("host"),
                port = o.optString("port").toIntOrNull() ?: 0,
                user = o.optString("user").ifBlank { o.optString("username") },
                pass = o.optString("pass").ifBlank { o.optString("password") },
                rootPath = o.optString("rootPath").ifBlank { o.optString("exportPath").ifBlank { o.optString("dir") } },
                enabled = enabled,
            )
            // Credentials are set as named fields and also copied into extra, where the host
            // appears under "baseUrl" and expiresAt stays as the raw string, which may be empty.
            MediaSourceType.HUAWEI_DRIVE -> ProtocolSourceConfig(
                name = name, type = type.name, id = id,
                host = o.optString("host"),
                port = o.optString("port").toIntOrNull() ?: 0,
                rootPath = o.optString("rootPath").ifBlank { o.optString("dir") },
                clientId = o.optString("clientId"),
                clientSecret = o.optString("clientSecret"),
                redirectUri = o.optString("redirectUri"),
                accessToken = o.optString("accessToken"),
                refreshToken = o.optString("refreshToken"),
                expiresAt = o.optString("expiresAt").toLongOrNull() ?: 0L,
                enabled = enabled,
                extra = mapOf(
                    "clientId" to o.optString("clientId"),
                    "clientSecret" to o.optString("clientSecret"),
                    "redirectUri" to o.optString("redirectUri"),
                    "baseUrl" to o.optString("host"),
                    "accessToken" to o.optString("accessToken"),
                    "refreshToken" to o.optString("refreshToken"),
                    "expiresAt" to o.optString("expiresAt"),
                ),
            )
            else -> {
                // 其他类型：未知字段都放进 extra，rootPath 单独读取
                val known = setOf("id", "name", "enabled", "dir", "rootPath")
                // Every key not in the known set, including host or port, goes into extra as a
                // string via optString. encodeProto writes these back unchanged, so they survive a
                // round trip.
                val extra = mutableMapOf<String, String>()
                val keyIter = o.keys()
                while (keyIter.hasNext()) {
                    val k = keyIter.next()
                    if (k !in known) extra[k] = o.optString(k)
                }
                ProtocolSourceConfig(
                    name = name, type = type.name, id = id,
                    host = "",
                    rootPath = o.optString("rootPath").ifBlank { o.optString("dir") },
                    enabled = enabled,
                    extra = extra,
                )
            }
        }
    }

    /** 切出 URL 的 host + port（无端口返回 0）。 */
    private fun splitAuthority(url: String): Pair<String, Int> {
        val raw = url.substringAfter("://", url).substringBefore('/')
        val host = raw.substringBefore(':').trim()
        val port = raw.substringAfter(':', "").toIntOrNull()
        return host to (port ?: 0)
    }

    /** 由 host + port 重建 url（用于 WebDAV 持久化形式）。 */
    private fun composeUrl(host: String, port: Int): String {
        // A blank host is returned as it is, so WebDAV records without a host store an empty url.
        if (host.isBlank()) return host
        val target = if (host.contains("://")) host else "http://$host"
        if (port <= 0) return target
        val scheme = target.substringBefore("://").let { "$it://" }
        val rest = target.substringAfter("://")
        val authority = rest.substringBefore('/')
        // An authority that already has a colon is left as it is, so the passed port does not
        // replace it.
        if (authority.contains(':')) return target // already has port
        return scheme + authority + ":$port" + rest.removePrefix(authority)
    }
}

/*
 * Turns connection setup data into display labels and into the flat GenericConnection form used
 * for scanning. Extension functions on the server type give a label, a default port and the
 * matching media source type. Two converters build a GenericConnection from a protocol config or a
 * server config: the id is the source id's hash, the config map holds keys chosen per type, and
 * scanDir comes from the root path or the library id.
 */
package com.quatano.android.ui.screens.connect

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.server.MediaServerType

fun MediaServerType.displayName(): String = when (this) {
    MediaServerType.EMBY -> "Emby"
    MediaServerType.JELLYFIN -> "Jellyfin"
    MediaServerType.PLEX -> "Plex"
    MediaServerType.FEINIU -> I18n.t("飞牛")
    MediaServerType.ZSPACE -> I18n.t("极空间")
}

fun MediaSourceType.protocolTitle(): String = when (this) {
    MediaSourceType.FTP -> "FTP"
    MediaSourceType.WEBDAV -> "WebDAV"
    MediaSourceType.SMB -> "SMB"
    MediaSourceType.NFS -> "NFS"
    else -> this.label
}

fun MediaServerType.toMediaSourceType(): MediaSourceType = when (this) {
    MediaServerType.EMBY -> MediaSourceType.EMBY
    MediaServerType.JELLYFIN -> MediaSourceType.JELLYFIN
    MediaServerType.PLEX -> MediaSourceType.PLEX
    MediaServerType.FEINIU -> MediaSourceType.FEINIU
    MediaServerType.ZSPACE -> MediaSourceType.ZSPACE
}

fun MediaServerType.defaultPort(): Int = when (this) {
    MediaServerType.EMBY -> 8200
    MediaServerType.JELLYFIN -> 8096
    MediaServerType.PLEX -> 32400
    MediaServerType.FEINIU -> 5666
    MediaServerType.ZSPACE -> 8096
}

/**
 * Two configs with equal sourceId get the same id, because the id is only that string's hashCode.
 */
fun ProtocolSourceConfig.toGenericConnection(): GenericConnection =
    GenericConnection(
        id = sourceId.hashCode().toLong(),
        name = name,
        config = buildConfigMapForProtocol(),
        scanDir = scanDirForProtocol()
    )

private fun ProtocolSourceConfig.buildConfigMapForProtocol(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    // Key names differ by branch: FTP, WebDAV and SMB use "username" and "password", while the
    // fallback branch uses "user" and "pass". Blank credentials are left out rather than stored
    // empty.
    when (mediaType) {
        MediaSourceType.FTP -> {
            map["host"] = host
            map["port"] = effectivePort.toString()
            if (user.isNotBlank()) map["username"] = user
            if (pass.isNotBlank()) map["password"] = pass
        }
        MediaSourceType.WEBDAV -> {
            map["url"] = host
            if (user.isNotBlank()) map["username"] = user
            if (pass.isNotBlank()) map["password"] = pass
        }
        MediaSourceType.SMB -> {
            map["host"] = host
            // The share is the first path segment, so "/media/films/new" gives "media" and a blank
            // rootPath gives "".
            map["share"] = rootPath.trim('/').substringBefore('/').ifBlank { "" }
            if (user.isNotBlank()) map["username"] = user
            if (pass.isNotBlank()) map["password"] = pass
            // Written for every SMB config; it is "true" only when the user is "guest", in any
            // letter case.
            if (user.equals("guest", ignoreCase = true)) map["anonymous"] = "true" else map["anonymous"] = "false"
        }
        MediaSourceType.NFS -> {
            map["host"] = host
            map["exportPath"] = rootPath.ifBlank { "/srv/nfs" }
        }
        MediaSourceType.HUAWEI_DRIVE -> {
            map["host"] = host
            map["clientId"] = clientId
            map["clientSecret"] = clientSecret
            map["redirectUri"] = redirectUri
            map["dir"] = rootPath.ifBlank { "/" }
        }
        else -> {
            map["host"] = host
            map["port"] = effectivePort.toString()
            if (user.isNotBlank()) map["user"] = user
            if (pass.isNotBlank()) map["pass"] = pass
        }
    }
    if (name.isNotBlank()) {
        map["name"] = name
    }
    // This runs after the per-type branch, so "dir" always ends up as rootPath or "/" and replaces
    // the value set in the HUAWEI_DRIVE branch.
    map["dir"] = if (rootPath.isNotBlank()) rootPath else "/"
    return map
}

private fun ProtocolSourceConfig.scanDirForProtocol(): String {
    // For SMB the share segment is dropped, so "/media/films/new" scans "films/new" with no
    // leading slash, and "/media" scans "/".
    return if (mediaType == MediaSourceType.SMB) {
        rootPath.trimStart('/').substringAfter('/', "").ifBlank { "/" }
    } else {
        rootPath.ifBlank { "/" }
    }
}

fun ServerSourceConfig.toGenericConnection(): GenericConnection =
    GenericConnection(
        id = sourceId.hashCode().toLong(),
        name = name,
        config = buildMap {
            put("host", baseUrl)
            // valueOf throws IllegalArgumentException unless type is exactly an enum constant
            // name. The port is always the type's default and is never read from baseUrl.
            put("port", MediaServerType.valueOf(type).defaultPort().toString())
            if (username.isNotBlank()) put("username", username)
            // PLEX prefers apiKey and falls back to password; other types send password, always
            // under the "password" key.
            val token = if (type == "PLEX") apiKey.ifBlank { password } else password
            if (token.isNotBlank()) put("password", token)
            if (name.isNotBlank()) put("name", name)
            // Stored even when blank; a blank libraryId also makes scanDir "/".
            put("libraryId", libraryId)
            if (type == "ZSPACE") {
                put("useHttps", if (baseUrl.startsWith("https")) "true" else "false")
            }
            if (type == "PLEX") {
                put("useHttps", if (baseUrl.startsWith("https")) "true" else "false")
            }
        },
        scanDir = libraryId.ifBlank { "/" }
    )

/*
 * Describes one configured media source as serializable data, turning the stored type name into a
 * MediaSourceType and deriving its port, identifiers and display host for building a VideoSource.
 */
package com.quatano.android.data.model

import kotlinx.serialization.Serializable

/**
 * Types without a listed default port get 0.
 */
fun MediaSourceType.defaultPort(): Int = when (this) {
    MediaSourceType.WEBDAV -> 80
    MediaSourceType.FTP -> 21
    MediaSourceType.SMB -> 445
    MediaSourceType.NFS -> 2049
    else -> 0
}

@Serializable
data class ProtocolSourceConfig(
    val name: String,
    val type: String, // MediaSourceType name
    val host: String,
    val port: Int = 0,
    val user: String = "",
    val pass: String = "",
    val rootPath: String = "",
    val id: String = newSourceId(),
    val clientId: String = "",
    val clientSecret: String = "",
    val redirectUri: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAt: Long = 0,
    val enabled: Boolean = true,
    val extra: Map<String, String> = emptyMap()
) {
    /**
     * An unrecognised type name falls back to FTP instead of throwing.
     */
    val mediaType: MediaSourceType
        get() = runCatching { MediaSourceType.valueOf(type) }.getOrDefault(MediaSourceType.FTP)

    /**
     * A stored port of zero or below means the type default, e.g. WEBDAV with port 0 gives 80.
     */
    val effectivePort: Int
        get() = if (port <= 0) mediaType.defaultPort() else port

    val sourceId: String get() = id

    /**
     * Cloud drives key by name, others by host and port, e.g. SMB, host nas, port 0, rootPath
     * media gives smb|nas:445/media.
     */
    val legacySourceId: String
        get() = if (mediaType.isCloudDrive()) {
            "${mediaType.name.lowercase()}|$name"
        } else {
            "${mediaType.name.lowercase()}|$host:$effectivePort${if (rootPath.isBlank()) "" else "/$rootPath"}"
        }

    fun displayHost(): String = when {
        mediaType == MediaSourceType.HUAWEI_DRIVE -> host
        mediaType.isCloudDrive() -> name
        else -> "$host:$effectivePort"
    }

    fun toVideoSource() = VideoSource(
        sourceId,
        name,
        mediaType,
        displayHost(),
    )
}

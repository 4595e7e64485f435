/*
 * Describes one serializable media-server connection and turns it into a VideoSource by mapping
 * the free-form type string onto MediaServerType and then MediaSourceType.
 */
package com.quatano.android.data.model

import com.quatano.android.server.MediaServerType
import kotlinx.serialization.Serializable

@Serializable
data class ServerSourceConfig(
    val name: String,
    val type: String,
    val baseUrl: String,
    val username: String,
    val password: String,
    val libraryId: String = "",
    val id: String = newSourceId(),
    val apiKey: String = "",
    val enabled: Boolean = true
) {
    /**
     * An unrecognised type string falls back to EMBY instead of throwing, because valueOf is
     * case-sensitive and rejects unknown names.
     */
    val mediaType: MediaServerType
        get() = runCatching { MediaServerType.valueOf(type) }.getOrDefault(MediaServerType.EMBY)

    val sourceId: String
        get() = id

    /**
     * Built from the enum name and library, so JELLYFIN with libraryId "abc" gives "jellyfin|abc".
     */
    val legacySourceId: String
        get() = "${mediaType.name.lowercase()}|$libraryId"

    fun toVideoSource(): VideoSource = VideoSource(
        sourceId,
        name,
        mediaType.toMediaSourceType(),
        baseUrl
    )
}

internal fun MediaServerType.toMediaSourceType(): MediaSourceType = when (this) {
    MediaServerType.EMBY -> MediaSourceType.EMBY
    MediaServerType.JELLYFIN -> MediaSourceType.JELLYFIN
    MediaServerType.PLEX -> MediaSourceType.PLEX
    MediaServerType.FEINIU -> MediaSourceType.FEINIU
    MediaServerType.ZSPACE -> MediaSourceType.ZSPACE
}

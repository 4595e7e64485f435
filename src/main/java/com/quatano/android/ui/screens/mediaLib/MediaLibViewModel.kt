package com.quatano.android.ui.screens.mediaLib

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.server.MediaServerType

/** MediaServerType → MediaSourceType 的映射（内部）。 */
private fun MediaServerType.toMediaSourceType(): MediaSourceType = when (this) {
    // No else branch, so a new MediaServerType value breaks compilation until its MediaSourceType
    // mapping is added here.
    MediaServerType.EMBY -> MediaSourceType.EMBY
    MediaServerType.JELLYFIN -> MediaSourceType.JELLYFIN
    MediaServerType.PLEX -> MediaSourceType.PLEX
    MediaServerType.FEINIU -> MediaSourceType.FEINIU
    MediaServerType.ZSPACE -> MediaSourceType.ZSPACE
}

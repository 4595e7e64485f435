/*
 * Lists the supported media server kinds, each using its name as category.
 */
package com.quatano.android.server

enum class MediaServerType {
    EMBY,
    JELLYFIN,
    PLEX,
    FEINIU,
    ZSPACE;

    /** 分类键：即枚举名 */
    val category: String get() = name
}

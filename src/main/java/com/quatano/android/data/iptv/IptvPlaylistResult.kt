package com.quatano.android.data.iptv

/** Result of loading an IPTV playlist. */
data class IptvPlaylistResult(
    val channels: List<IptvChannel> = emptyList(),
    val url: String = "",
    val title: String = "",
    val etag: String = "",
    val lastModified: String = "",
    val unchanged: Boolean = false,
)

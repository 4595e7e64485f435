package com.quatano.android.data.iptv

/** A single IPTV channel. */
data class IptvChannel(
    val name: String,
    val streamUrl: String,
    val logo: String = "",
    val group: String = "",
)

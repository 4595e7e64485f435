package com.quatano.android.data.iptv

/**
 * Health-check verdict for a single IPTV channel.
 */
data class IptvCheckResult(
    val url: String,
    val ok: Boolean,
    val rttMs: Int,
)

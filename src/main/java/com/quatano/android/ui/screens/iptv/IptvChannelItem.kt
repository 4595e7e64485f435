package com.quatano.android.ui.screens.iptv

/**
 * Equality compares every field, so a channel with a changed checkState or rttMs is unequal.
 */
data class IptvChannelItem(
    val dbId: Long = 0,
    val name: String,
    val streamUrl: String,
    val logo: String = "",
    val group: String = "",
    /** Stream check state, "pending" until checked. */
    val checkState: String = "pending",
    /** Stream round-trip time in ms; -1 when unknown. */
    val rttMs: Int = -1,
    /** Source URL this channel came from; empty when not set. */
    val sourceUrl: String = "",
)

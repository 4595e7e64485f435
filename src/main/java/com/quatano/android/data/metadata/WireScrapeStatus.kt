/*
 * Carries a scrape task's status, progress counts, optional error and result items for
 * kotlinx.serialization decoding.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

/**
 * Defaults let input that lacks any field still decode.
 */
@Serializable
internal data class WireScrapeStatus(
    val taskId: String = "",
    val status: String = "",
    val total: Int = 0,
    val done: Int = 0,
    val error: String? = null,
    val results: List<WireScrapeItem> = emptyList(),
)

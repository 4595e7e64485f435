/*
 * Decodes one scrape result per vid; absent fields default to empty, false or null, so partial
 * entries still decode.
 */
package com.quatano.android.data.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class WireScrapeItem(
    val vid: String = "",
    val found: Boolean = false,
    val cached: Boolean = false,
    val data: WireTmdbInfo? = null,
    val error: String? = null,
)

/*
 * Decodes one media source's byte size from JSON "Size", defaulting to null.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ZSpaceMediaSource(
    @SerialName("Size") val size: Long? = null
)

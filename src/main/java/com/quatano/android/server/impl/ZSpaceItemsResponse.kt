/*
 * Maps a list reply; a missing Items field leaves items null.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ZSpaceItemsResponse(
    @SerialName("Items") val items: List<ZSpaceItem>? = null,
)

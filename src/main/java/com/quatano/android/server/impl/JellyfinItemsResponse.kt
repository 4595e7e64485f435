/*
 * Decodes an items-list JSON reply, where items stays null if the Items key is missing.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class JellyfinItemsResponse(
    @SerialName("Items") val items: List<JellyfinItem>? = null,
)

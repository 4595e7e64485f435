/*
 * Wraps a list of EmbyItem decoded from a JSON "Items" field.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent "Items" key decodes to null, not an empty list.
 */
@Serializable
data class ItemsResponse(
    @SerialName("Items") val items: List<EmbyItem>? = null
)

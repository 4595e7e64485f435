/*
 * Decodes a studio entry, taking its name from the JSON key "Name" and leaving it empty when that
 * key is absent.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JellyfinStudio(
    @SerialName("Name") val name: String = ""
)

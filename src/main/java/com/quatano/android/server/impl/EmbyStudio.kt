/*
 * Serializable model that reads the JSON "Name" field and falls back to an empty name when the
 * field is absent.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbyStudio(@SerialName("Name") val name: String = "")

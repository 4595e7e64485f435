/*
 * Serializable body holding one person GUID string, written under the key person_guid.
 */
package com.quatano.android.server.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the camelCase property to the snake_case serialized key.
 */
@Serializable
internal data class PersonListBody(
    @SerialName("person_guid") val personGuid: String
)

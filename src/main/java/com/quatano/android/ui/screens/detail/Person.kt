/*
 * Serializable person record of five strings; every field has a default, so decoding tolerates
 * missing keys.
 */
package com.quatano.android.ui.screens.detail

import kotlinx.serialization.Serializable

@Serializable internal data class Person(
    val id: String = "", val name: String = "", val type: String = "", val role: String = "", val imgTag: String = "",
)

/*
 * Describes one subtitle track, whose language defaults to "und" when unset.
 */
package com.quatano.android.data.model

data class SubtitleItem(
    val id: String,
    val name: String,
    val path: String = "",
    val language: String = "und",
    val isExternal: Boolean = true
)

/*
 * One item to load: URL, title, HTTP headers and start position in microseconds.
 */
package com.quatano.android.player

data class Playable(
    val url: String,
    val title: String = "",
    val headers: Map<String, String> = emptyMap(),
    val startPositionUs: Long = 0L,
    val hwDecode: Boolean = true,
)

/*
 * Subtitle settings, with an opaque white ARGB colour by default.
 */
package com.quatano.android.data.prefs

data class CaptionStyle(
    val color: Int = 0xFFFFFFFF.toInt(),
    val size: Int = 22,
    val position: Int = 40,
    val offsetMs: Int = 0
)

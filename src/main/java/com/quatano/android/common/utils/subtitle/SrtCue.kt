/*
 * Holds one subtitle cue: start and end times in milliseconds, plus its text.
 */
package com.quatano.android.common.utils.subtitle

data class SrtCue(
    val startMs: Long,
    val endMs: Long,
    val text: String
)

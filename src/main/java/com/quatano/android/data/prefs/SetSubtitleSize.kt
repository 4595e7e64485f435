/*
 * Stores the subtitle size text on mutable preferences, overwriting any earlier value.
 */
package com.quatano.android.data.prefs

internal fun androidx.datastore.preferences.core.MutablePreferences.setSubtitleSize(v: String) { this[AppPreferences.KEY_SUBTITLE_SIZE] = v }

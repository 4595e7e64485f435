/*
 * Stores the subtitle offset text on mutable preferences, overwriting any earlier value.
 */
package com.quatano.android.data.prefs

internal fun androidx.datastore.preferences.core.MutablePreferences.setSubtitleOffset(v: String) { this[AppPreferences.KEY_SUBTITLE_OFFSET] = v }

/*
 * Stores the subtitle position text on mutable preferences, replacing any earlier value.
 */
package com.quatano.android.data.prefs

internal fun androidx.datastore.preferences.core.MutablePreferences.setSubtitlePosition(v: String) { this[AppPreferences.KEY_SUBTITLE_POSITION] = v }

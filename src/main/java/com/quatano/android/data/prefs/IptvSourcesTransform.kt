/*
 * Reads the IPTV sources string from one snapshot, giving "[]" when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun Preferences.iptvSourcesOrDefault(): String = this[AppPreferences.KEY_IPTV_SOURCES] ?: "[]"

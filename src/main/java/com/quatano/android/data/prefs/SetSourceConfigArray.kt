/*
 * Writes a JSON string under a string key named by the caller on mutable preferences, replacing
 * any earlier value stored under that name.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.stringPreferencesKey

internal fun androidx.datastore.preferences.core.MutablePreferences.setSourceConfigArray(
    key: String,
    json: String,
) {
    this[stringPreferencesKey(key)] = json
}

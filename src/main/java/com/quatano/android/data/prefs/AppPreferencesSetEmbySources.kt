/*
 * Stores the JSON string under KEY_EMBY_SOURCES without parsing or validating it.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setEmbySourcesPreference(json: String) {
    this[AppPreferences.KEY_EMBY_SOURCES] = json
}

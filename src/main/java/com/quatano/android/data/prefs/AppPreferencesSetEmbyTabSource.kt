/*
 * Writes the value string under KEY_EMBY_TAB_SOURCE, replacing any stored value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setEmbyTabSourcePreference(value: String) {
    this[AppPreferences.KEY_EMBY_TAB_SOURCE] = value
}

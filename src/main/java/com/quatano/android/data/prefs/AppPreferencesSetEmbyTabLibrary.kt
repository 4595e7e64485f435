/*
 * Stores sourceId under the key that AppPreferences.embyTabLibraryKey builds from type.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setEmbyTabLibraryPreference(type: String, sourceId: String) {
    this[AppPreferences.embyTabLibraryKey(type)] = sourceId
}

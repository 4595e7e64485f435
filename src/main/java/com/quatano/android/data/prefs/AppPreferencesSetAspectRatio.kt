/*
 * Writes the aspect-ratio string under KEY_ASPECT_RATIO, replacing any stored value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAspectRatioPreference(value: String) {
    this[AppPreferences.KEY_ASPECT_RATIO] = value
}

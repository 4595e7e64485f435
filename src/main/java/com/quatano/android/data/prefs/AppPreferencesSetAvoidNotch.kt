/*
 * Writes the avoid-notch flag under KEY_AVOID_NOTCH, replacing any stored value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAvoidNotchPreference(value: Boolean) {
    this[AppPreferences.KEY_AVOID_NOTCH] = value
}

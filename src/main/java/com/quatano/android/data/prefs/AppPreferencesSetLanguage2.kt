/*
 * Writes the chosen language string to preferences, replacing any earlier value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLanguageEdit(lang: String) { this[AppPreferences.KEY_LANGUAGE] = lang }

/*
 * Stores the theme mode string on mutable preferences, replacing any earlier mode.
 */
package com.quatano.android.data.prefs

internal fun androidx.datastore.preferences.core.MutablePreferences.setThemeMode(mode: String) { this[AppPreferences.KEY_THEME_MODE] = mode }

/*
 * Stores the screen-mirror boolean flag in preferences during a DataStore edit.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setScreenMirrorEdit(value: Boolean) { this[AppPreferences.KEY_SCREEN_MIRROR] = value }

/*
 * Writes the player engine string to preferences under its own key.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPlayerEngineEdit(engine: String) { this[AppPreferences.KEY_PLAYER_ENGINE] = engine }

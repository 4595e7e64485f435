/*
 * Stores the home list filter JSON string under its preference key.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHomeListFilterEdit(json: String) { this[AppPreferences.KEY_HOME_LIST_FILTER] = json }

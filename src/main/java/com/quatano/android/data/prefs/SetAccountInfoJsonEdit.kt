/*
 * Saves the given string under KEY_ACCOUNT_INFO as is, without parsing or checking it.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAccountInfoJsonEdit(preferences: MutablePreferences, json: String) {
    preferences[AppPreferences.KEY_ACCOUNT_INFO] = json
}

/*
 * Stores the token under KEY_ACCESS_TOKEN, overwriting any earlier value and leaving the refresh
 * token untouched.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAccessTokenEdit(preferences: MutablePreferences, token: String) {
    preferences[AppPreferences.KEY_ACCESS_TOKEN] = token
}

/*
 * Removes both the access and refresh tokens in the same preferences edit, so they are cleared
 * together.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAuthTokensEdit(preferences: MutablePreferences) {
    preferences.remove(AppPreferences.KEY_ACCESS_TOKEN)
    preferences.remove(AppPreferences.KEY_REFRESH_TOKEN)
}

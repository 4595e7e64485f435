/*
 * Removes KEY_ACCOUNT_INFO from the preferences being edited.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAccountInfoEdit(preferences: MutablePreferences) {
    preferences.remove(AppPreferences.KEY_ACCOUNT_INFO)
}

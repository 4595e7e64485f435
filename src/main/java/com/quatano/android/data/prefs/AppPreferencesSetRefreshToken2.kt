/*
 * Writes the refresh token string into preferences, replacing any stored token.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRefreshTokenEdit(token: String) { this[AppPreferences.KEY_REFRESH_TOKEN] = token }

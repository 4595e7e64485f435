/*
 * Reads the listen-video flag from one snapshot, treating a missing key as false.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun Preferences.listenVideoOrFalse(): Boolean = this[AppPreferences.KEY_LISTEN_VIDEO] ?: false

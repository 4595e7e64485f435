/*
 * Reads the screen-mirror flag from one snapshot, treating a missing key as false.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

internal fun Preferences.screenMirrorOrFalse(): Boolean = this[AppPreferences.KEY_SCREEN_MIRROR] ?: false

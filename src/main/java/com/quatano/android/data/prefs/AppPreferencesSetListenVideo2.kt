/*
 * Stores the listen-video boolean flag under its preference key during edit.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setListenVideoEdit(value: Boolean) { this[AppPreferences.KEY_LISTEN_VIDEO] = value }

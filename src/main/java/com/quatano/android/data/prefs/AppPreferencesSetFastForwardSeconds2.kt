/*
 * Writes a fast-forward seconds string into preferences inside a DataStore edit block.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFastForwardSecondsEdit(v: String) { this[AppPreferences.KEY_FAST_FORWARD_SECONDS] = v }

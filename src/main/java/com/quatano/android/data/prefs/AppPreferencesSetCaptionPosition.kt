/*
 * Stores the position integer under KEY_SUB_POSITION, with no range check.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCaptionPositionPreference(position: Int) {
    this[AppPreferences.KEY_SUB_POSITION] = position
}

/*
 * Stores the size integer under KEY_SUB_SIZE, with no range check.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCaptionSizePreference(size: Int) {
    this[AppPreferences.KEY_SUB_SIZE] = size
}

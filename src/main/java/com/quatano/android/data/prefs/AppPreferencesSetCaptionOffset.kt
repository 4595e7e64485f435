/*
 * Stores offsetMs as-is under KEY_SUB_OFFSET; negative values pass through unchanged.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCaptionOffsetPreference(offsetMs: Int) {
    this[AppPreferences.KEY_SUB_OFFSET] = offsetMs
}

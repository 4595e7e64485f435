/*
 * Clamps the custom scale to 10..400 before storing, so 500 becomes 400.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setScaleCustomPctEdit(value: Int) { this[AppPreferences.KEY_SCALE_CUSTOM] = value.coerceIn(10, 400) }

/*
 * Writes the local-scan-enabled boolean into preferences, overwriting any earlier value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLocalScanEnabledEdit(value: Boolean) { this[AppPreferences.KEY_LOCAL_SCAN_ENABLED] = value }

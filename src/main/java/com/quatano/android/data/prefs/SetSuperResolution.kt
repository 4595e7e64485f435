/*
 * Sets the super-resolution flag on mutable preferences, overwriting the previous flag.
 */
package com.quatano.android.data.prefs

internal fun androidx.datastore.preferences.core.MutablePreferences.setSuperResolution(value: Boolean) { this[AppPreferences.KEY_SUPER_RESOLUTION] = value }

/*
 * Records the last source id string in the mutable preferences being edited.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastSourceIdEdit(sourceId: String) { this[AppPreferences.KEY_LAST_SOURCE_ID] = sourceId }

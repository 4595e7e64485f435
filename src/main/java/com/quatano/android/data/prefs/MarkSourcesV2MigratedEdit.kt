/*
 * Sets the KEY_SOURCES_V2_MIGRATED flag to true within a preferences edit.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun markSourcesV2MigratedEdit(preferences: MutablePreferences) {
    preferences[AppPreferences.KEY_SOURCES_V2_MIGRATED] = true
}

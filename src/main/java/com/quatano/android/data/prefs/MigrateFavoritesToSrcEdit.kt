/*
 * Replaces the stored favorites with the given set serialized as a JSON string array, in the set's
 * iteration order, and sets KEY_FAVORITES_SRC_MIGRATED to true.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

internal fun migrateFavoritesToSrcEdit(preferences: MutablePreferences, migrated: Set<String>) {
    preferences[AppPreferences.KEY_FAVORITES] = JSONArray(migrated.toList()).toString()
    preferences[AppPreferences.KEY_FAVORITES_SRC_MIGRATED] = true
}

/*
 * Maps each preferences snapshot to the library stored for the given tab type, emitting an empty
 * string when none is set.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun embyTabLibraryFlow(upstream: Flow<Preferences>, type: String): Flow<String> =
    upstream.map { it[AppPreferences.embyTabLibraryKey(type)] ?: "" }

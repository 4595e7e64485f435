/*
 * Maps every preferences snapshot the flow emits to the stored IPTV sources string, defaulting
 * when it is unset.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.iptvSources(): Flow<String> = map { it.iptvSourcesOrDefault() }

/*
 * Maps each Preferences snapshot to the stored access token, emitting an empty string when none is
 * saved.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMap28Collector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
 /**
  * Downstream code must treat "" as having no token, because a missing key never surfaces as null.
  */
 override suspend fun emit(value: T) { collector.emit((value as Preferences)[AppPreferences.KEY_ACCESS_TOKEN] ?: "") } }

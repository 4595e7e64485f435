/*
 * Maps each Preferences snapshot to the stored home list filter string, emitting an empty string
 * when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMap27Collector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
 /**
  * An absent key and a stored empty string both emit "", so downstream code cannot tell them
  * apart.
  */
 override suspend fun emit(value: T) { collector.emit((value as Preferences)[AppPreferences.KEY_HOME_LIST_FILTER] ?: "") } }

/*
 * Maps each Preferences snapshot to the stored tab source string, emitting "EMBY" when the key is
 * absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesMap26Collector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
 /**
  * The cast throws ClassCastException on any element that is not Preferences.
  */
 override suspend fun emit(value: T) { collector.emit((value as Preferences)[AppPreferences.KEY_EMBY_TAB_SOURCE] ?: "EMBY") } }

/*
 * Cold Flow of Boolean that, on each collect, subscribes to source and passes every Preferences
 * emission to an AppPreferencesFlowMap8Collector wrapping the downstream collector.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesFlowMap8(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AppPreferencesFlowMap8Collector(collector))
    }
}

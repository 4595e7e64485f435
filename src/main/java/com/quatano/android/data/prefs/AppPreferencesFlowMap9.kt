/*
 * Cold Flow of CaptionStyle that, on every collect, subscribes to source afresh and maps each
 * Preferences snapshot through AppPreferencesFlowMap9Collector, which uses appPreferences to
 * convert the stored subtitle colour.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesFlowMap9(
    private val source: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<CaptionStyle> {
    override suspend fun collect(collector: FlowCollector<CaptionStyle>) {
        source.collect(AppPreferencesFlowMap9Collector(collector, appPreferences))
    }
}

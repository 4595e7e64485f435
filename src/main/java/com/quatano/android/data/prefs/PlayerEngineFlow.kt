/*
 * Each collect runs a new upstream collection, and PlayerEngineCollector turns every Preferences
 * snapshot into a player engine string.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class PlayerEngineFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(PlayerEngineCollector(collector))
    }
}

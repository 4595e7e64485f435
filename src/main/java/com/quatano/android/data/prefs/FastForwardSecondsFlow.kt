/*
 * Adapts a Preferences flow into a String flow, where each collect starts a fresh upstream
 * collection wrapped in FastForwardSecondsCollector.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class FastForwardSecondsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(FastForwardSecondsCollector(collector))
    }
}

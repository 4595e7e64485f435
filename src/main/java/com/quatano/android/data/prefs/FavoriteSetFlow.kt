/*
 * Adapts a Preferences flow into a favorites-set flow, where each collect starts a fresh upstream
 * collection through FavoriteSetCollector using the shared AppPreferences.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class FavoriteSetFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPreferences,
) : Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        upstream.collect(FavoriteSetCollector(collector, prefs))
    }
}

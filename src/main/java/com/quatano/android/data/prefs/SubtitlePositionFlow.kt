/*
 * Each collect runs a new upstream collection, and SubtitlePositionCollector turns every
 * Preferences snapshot into a subtitle position string.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class SubtitlePositionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(SubtitlePositionCollector(collector))
    }
}

/*
 * Each collect runs a new upstream collection, and SubtitleSizeCollector turns every Preferences
 * snapshot into a subtitle size string.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class SubtitleSizeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(SubtitleSizeCollector(collector))
    }
}

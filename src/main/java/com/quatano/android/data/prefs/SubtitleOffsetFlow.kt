/*
 * Each collect runs a new upstream collection, and SubtitleOffsetCollector turns every Preferences
 * snapshot into a subtitle offset string.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class SubtitleOffsetFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(SubtitleOffsetCollector(collector))
    }
}

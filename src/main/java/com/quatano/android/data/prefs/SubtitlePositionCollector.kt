/*
 * Maps each Preferences snapshot to the stored subtitle position string, and emits "40" downstream
 * when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

class SubtitlePositionCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_SUBTITLE_POSITION] ?: "40")
    }
}

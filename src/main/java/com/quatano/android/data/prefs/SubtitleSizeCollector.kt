/*
 * Maps each Preferences snapshot to the stored subtitle size string, and emits "22" downstream
 * when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

class SubtitleSizeCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_SUBTITLE_SIZE] ?: "22")
    }
}

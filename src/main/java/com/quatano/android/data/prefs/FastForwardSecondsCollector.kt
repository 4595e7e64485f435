/*
 * Maps each Preferences snapshot to the stored fast-forward seconds string, and emits "15"
 * downstream when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

class FastForwardSecondsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_FAST_FORWARD_SECONDS] ?: "15")
    }
}

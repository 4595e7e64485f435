/*
 * Maps each Preferences snapshot to the stored player engine string, and emits "MPV" downstream
 * when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

class PlayerEngineCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_PLAYER_ENGINE] ?: "MPV")
    }
}

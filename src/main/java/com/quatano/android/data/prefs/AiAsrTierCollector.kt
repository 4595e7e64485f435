/*
 * Maps each Preferences snapshot to the stored AI ASR tier string, and emits "asr-tiny" downstream
 * when the key is absent.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

class AiAsrTierCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_AI_ASR_TIER] ?: "asr-tiny")
    }
}

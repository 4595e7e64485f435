/*
 * Turns each Preferences snapshot into a CaptionStyle and forwards it downstream, so one style is
 * emitted per snapshot, even when the subtitle keys did not change.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesFlowMap9Collector(
    private val collector: FlowCollector<CaptionStyle>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to index 0 for colour, 22 for size, 40 for position and 0 for
        // offset, so a store without these keys still yields a full style.
        collector.emit(CaptionStyle(
            color = appPreferences.subColorIndexToArgb(value[AppPreferences.KEY_SUB_COLOR] ?: 0),
            size = value[AppPreferences.KEY_SUB_SIZE] ?: 22,
            position = value[AppPreferences.KEY_SUB_POSITION] ?: 40,
            offsetMs = value[AppPreferences.KEY_SUB_OFFSET] ?: 0
        ))
    }
}

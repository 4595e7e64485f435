/*
 * Turns each emitted Preferences snapshot into one Boolean for the downstream collector, so every
 * preferences change yields exactly one value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * 机器翻译 GPU 加速开关。沿用各子项的独立开关，历史数据只存旧 key 时继续沿用旧值。
 */
class AppPreferencesMap25Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any element that is not Preferences throws ClassCastException here.
        val prefs = value as Preferences
        // The specific key wins even when false. For example, if it is unset and the shared key is
        // true, true is emitted. If both are unset, true is emitted.
        collector.emit(
            prefs[AppPreferences.KEY_AI_MT_GPU_ACCEL]
            ?: prefs[AppPreferences.KEY_AI_GPU_ACCEL] ?: true,
        )
    }
}

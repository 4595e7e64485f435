/*
 * Stores the enabled flag under KEY_AI_ASR_GPU_ACCEL, replacing any earlier value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAiAsrGpuAcceleratedPreference(enabled: Boolean) {
    this[AppPreferences.KEY_AI_ASR_GPU_ACCEL] = enabled
}

/*
 * Stores the enabled flag under KEY_AI_MT_GPU_ACCEL, replacing any earlier value.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAiMtGpuAcceleratedPreference(enabled: Boolean) {
    this[AppPreferences.KEY_AI_MT_GPU_ACCEL] = enabled
}

/*
 * Stores the tier string under KEY_AI_ASR_TIER, overwriting any previous tier.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAiAsrTierPreference(tier: String) {
    this[AppPreferences.KEY_AI_ASR_TIER] = tier
}

/*
 * Stores a migrated value under KEY_AI_ASR_TIER only when it is non-null, but sets
 * KEY_AI_ASR_TIER_V2_MIGRATED to true in every case.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun migrateAsrTierV2Edit(preferences: MutablePreferences, migrated: String?) {
    if (migrated != null) preferences[AppPreferences.KEY_AI_ASR_TIER] = migrated
    preferences[AppPreferences.KEY_AI_ASR_TIER_V2_MIGRATED] = true
}

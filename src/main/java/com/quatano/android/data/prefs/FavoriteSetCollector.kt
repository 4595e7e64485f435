/*
 * For each Preferences snapshot, passes the raw favorites value (null when unset) to
 * readFavoriteSet and emits the resulting set downstream.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

class FavoriteSetCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Set<String>>,
    private val prefs: AppPreferences,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[AppPreferences.KEY_FAVORITES]
        downstream.emit(prefs.readFavoriteSet(raw))
    }
}

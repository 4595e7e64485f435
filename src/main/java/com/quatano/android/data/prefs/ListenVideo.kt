/*
 * Maps every emitted preferences snapshot to the listen-video flag, which is false when never
 * stored.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.listenVideo(): Flow<Boolean> = map { it.listenVideoOrFalse() }

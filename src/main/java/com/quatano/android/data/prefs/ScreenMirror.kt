/*
 * Maps every emitted preferences snapshot to the screen-mirror flag, which is false when never
 * stored.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.screenMirror(): Flow<Boolean> = map { it.screenMirrorOrFalse() }

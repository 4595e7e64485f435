/*
 * Stores the pending downloads list, already serialized as JSON, into preferences.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPendingDownloadsEdit(json: String) { this[AppPreferences.KEY_PENDING_DOWNLOADS] = json }

/*
 * Stores protocol sources, already serialized as a JSON string, into preferences.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setProtocolSourcesEdit(json: String) { this[AppPreferences.KEY_PROTOCOL_SOURCES] = json }

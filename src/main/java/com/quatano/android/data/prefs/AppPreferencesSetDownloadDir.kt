/*
 * Writes the path string under KEY_DOWNLOAD_DIR without checking the path.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setDownloadDirPreference(path: String) {
    this[AppPreferences.KEY_DOWNLOAD_DIR] = path
}

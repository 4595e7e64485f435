/*
 * Rebuilds the stored IPTV source array, dropping every entry whose first m3uUrls value equals the
 * given URL and keeping the rest in order.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

internal fun deleteIptvSourceEdit(preferences: MutablePreferences, m3uUrl: String) {
    val arr = JSONArray(preferences[AppPreferences.KEY_IPTV_SOURCES] ?: "[]")
    val newArr = JSONArray()
    for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        val m3us = obj.optJSONArray("m3uUrls")
        // Entries with no URL get a blank key here, so deleting a real URL keeps them.
        val url = if (m3us != null && m3us.length() > 0) m3us.getString(0) else ""
        if (url != m3uUrl) newArr.put(obj)
    }
    preferences[AppPreferences.KEY_IPTV_SOURCES] = newArr.toString()
}

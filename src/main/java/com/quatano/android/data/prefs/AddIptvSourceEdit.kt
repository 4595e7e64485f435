/*
 * Upserts an IPTV source into the JSON array stored as a string under KEY_IPTV_SOURCES, matching
 * sources by the first entry of their m3uUrls array.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray
import org.json.JSONObject

internal fun addIptvSourceEdit(preferences: MutablePreferences, m3uUrl: String, channelCount: String) {
    // A missing key parses as an empty array, so the first call stores a single new source.
    val arr = JSONArray(preferences[AppPreferences.KEY_IPTV_SOURCES] ?: "[]")
    val urls = JSONArray().put(m3uUrl)
    var replaced = false
    // Update the channel count of every source whose first URL matches; append a new source otherwise.
    for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        val m3us = obj.optJSONArray("m3uUrls")
        // Sources with a missing or empty m3uUrls array never match, and duplicates that share a
        // first URL all get the new count.
        if (m3us != null && m3us.length() > 0 && m3us.getString(0) == m3uUrl) {
            obj.put("channelCount", channelCount)
            arr.put(i, obj)
            replaced = true
        }
    }
    if (!replaced) {
        val obj = JSONObject().put("m3uUrls", urls).put("channelCount", channelCount)
        arr.put(obj)
    }
    preferences[AppPreferences.KEY_IPTV_SOURCES] = arr.toString()
}

/*
 * Rewrites the JSON list of IPTV sources inside a DataStore edit, setting channelCount on matches
 * and writing the whole list back as one string.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

// Stores the channel count on every IPTV source whose first M3U URL matches m3uUrl.
internal fun updateIptvChannelCountPreferences(
    m3uUrl: String,
    channelCount: String,
    preferences: MutablePreferences
) {
    // With no stored list, parsing starts from an empty array, so nothing matches and "[]" is
    // written.
    val sourcesJson = preferences[AppPreferences.KEY_IPTV_SOURCES] ?: "[]"
    val arr = JSONArray(sourcesJson)
    // Malformed JSON or a non-object entry makes org.json throw, which ends the edit.
    for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        val urls = obj.optJSONArray("m3uUrls")
        // Sources with no or empty m3uUrls are skipped, and later URLs in a source are not
        // compared.
        if (urls != null && urls.length() > 0 && urls.getString(0) == m3uUrl) {
            obj.put("channelCount", channelCount)
            arr.put(i, obj)
        }
    }
    preferences[AppPreferences.KEY_IPTV_SOURCES] = arr.toString()
}

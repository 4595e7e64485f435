package com.quatano.android.server.impl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Best-effort lookup of the signed-in Plex account's display name, using the
 * hosted plex.tv API (`https://plex.tv/api/v2/user`). Failures (network, auth,
 * parse) return "".
 */
internal suspend fun PlexService.getAccountName(token: String): String = withContext(Dispatchers.IO) {
    // A blank token skips the network call entirely.
    if (token.isBlank()) return@withContext ""
    runCatching {
        // The hosted plex.tv API takes the token in the `X-Plex-Token` header.
        val request = Request.Builder()
            .url("https://plex.tv/api/v2/user")
            .addHeader("Accept", "application/json")
            .addHeader("X-Plex-Token", token)
            .addHeader("X-Plex-Client-Identifier", "YOUR_PLEX_CLIENT_IDENTIFIER")
            .addHeader("X-Plex-Product", "AvPlayer")
            .get()
            .build()
        // use closes the response on every path, including the early non-200 return.
        http.newCall(request).execute().use { response ->
            if (response.code != 200) return@runCatching ""
            // An empty or non-JSON body makes JSONObject throw, which maps to "" here.
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }
                .getOrNull() ?: return@runCatching ""
            // optString yields "" for a missing key, so the first non-blank of username, title,
            // then email wins, else "".
            json.optString("username").ifBlank {
                json.optString("title").ifBlank { json.optString("email") }
            }
        }
    }.getOrDefault("")
}

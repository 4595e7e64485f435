/*
 * Asks plex.tv for the resources bound to the account behind the token and turns them into server
 * candidates. The reply is parsed as XML when it starts with '<' after leading whitespace,
 * otherwise as JSON. A non-success status, an empty body or any exception all yield an empty list
 * after logging.
 */
package com.quatano.android.server.impl

import android.util.Log
import okhttp3.Request

/**
 * 通过 plex.tv v2/resources 端点返回已绑定到账号的 Plex Server
 */
internal suspend fun PlexService.discoverViaResourcesBody(token: String): List<PlexService.PlexServerCandidate> = runCatching {
    // The query asks for HTTPS and relay connections to be included.
    val url = "https://plex.tv/api/v2/resources" +
        "?includeHttps=1&includeRelay=1"
    val request = Request.Builder()
        .url(url)
        .addHeader("Accept", "application/json")
        .addHeader("X-Plex-Token", token)
        .addHeader("X-Plex-Client-Identifier", "AvPlayer-android-001")
        .addHeader("X-Plex-Product", "AvPlayer")
        .addHeader("X-Plex-Version", "1.0")
        .addHeader("X-Plex-Device", "TV")
        .addHeader("X-Plex-Platform", "Android")
        .get()
        .build()
    val resp = http.newCall(request).execute()
    val body = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        // Only the first 300 characters of the body are logged.
        Log.e("PlexOAuth", "discoverViaResources http=${resp.code} body=${body.take(300)}")
        return@runCatching emptyList()
    }
    if (body.isBlank()) {
        Log.e("PlexOAuth", "discoverViaResources empty body (http=${resp.code})")
        return@runCatching emptyList()
    }

    val out = mutableListOf<PlexService.PlexServerCandidate>()
    val trimmed = body.trimStart()

    // Whitespace is trimmed only for this check; the parser receives the untrimmed body.
    if (trimmed.startsWith("<")) {
        parseResourcesXml(body, out)
    } else {
        parseResourcesJson(body, out)
    }
    Log.i("PlexOAuth", "discoverViaResources parsed ${out.size} candidates")
    out
}.onFailure {
    Log.e("PlexOAuth", "discoverViaResources exception", it)
}.getOrDefault(emptyList())

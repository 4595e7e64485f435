/*
 * Performs a GET with the service token in X-Plex-Token and returns the body text, or null on a
 * non-2xx status or any exception.
 */
package com.quatano.android.server.impl

import okhttp3.Request

/**
 * 简单 GET 包装，带 X-Plex-Token 鉴权
 */
internal suspend fun PlexService.getBody(url: String): String? = try {
    val request = Request.Builder()
        .url(url)
        .addHeader("X-Plex-Token", token)
        .get()
        .build()
    http.newCall(request).execute().use { resp ->
        if (resp.isSuccessful) resp.body?.string() else null
    }
} catch (_: Exception) {
    null
}

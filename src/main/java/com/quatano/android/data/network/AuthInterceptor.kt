/*
 * Adds a bearer token from preferences to OkHttp requests aimed at the configured server. On a 401
 * it asks the repository to refresh tokens and replays the request once with the new token.
 * Preferences are read with runBlocking, so the calling thread blocks while they load.
 */
package com.quatano.android.data.network

import android.util.Log
import com.quatano.android.data.auth.AuthRepository
import com.quatano.android.data.prefs.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

private const val TAG = "authhttp"

class AuthInterceptor(
    private val prefs: AppPreferences,
    private val authRepositoryProvider: () -> AuthRepository,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        // Both values are read fresh for each request, so a token saved by a refresh is used by
        // the next call.
        val (token, baseUrl) = runBlocking { prefs.accessToken.first() to prefs.serverBaseUrl.first() }
        // Requests made with no token, or sent to another host, pass through untouched, and
        // /api/auth/ paths are never given the header or the refresh path.
        if (token.isBlank() || !isServerUrl(url, baseUrl) || request.url.encodedPath.startsWith("/api/auth/")) {
            return chain.proceed(request)
        }

        var response = chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        )
        if (response.code != 401) return response

        // Token rejected: try a refresh and retry the request once with the new token
        val refreshed = runBlocking { authRepositoryProvider().refreshTokens() }
        if (!refreshed) {
            Log.w(TAG, "401 refresh failed, session cleared: $url")
            return response
        }

        val newToken = runBlocking { prefs.accessToken.first() }
        // Closing the rejected response releases its body and connection before the retry.
        response.close()
        Log.d(TAG, "401 refreshed, retry once: $url")
        response = chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $newToken")
                .build()
        )
        return response
    }

    private fun isServerUrl(url: String, rawBase: String): Boolean {
        val base = rawBase.trimEnd('/')
        return base.startsWith("http") && (url == base || url.startsWith("$base/"))
    }
}

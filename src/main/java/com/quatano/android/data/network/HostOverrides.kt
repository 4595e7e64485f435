package com.quatano.android.data.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Points the outside hosts that the code names (plex.tv, the cloud-drive APIs, the image and model hosts,
 * broadcast addresses) at another address, for runs and tests on this machine. [map] is filled from the
 * `hostOverrides` setting ([com.quatano.android.data.prefs.AppPreferences]) and is empty by default, so every
 * host stays the one the code names.
 *
 * Keys are host names or addresses ("plex.tv", "255.255.255.255"); values are a base URL
 * ("http://127.0.0.1:8080") for HTTP hosts, or a plain address for UDP targets.
 */
object HostOverrides {
    @Volatile
    var map: Map<String, String> = emptyMap()

    /** The address to send to instead of [host] (a UDP target), or [host] itself. */
    fun host(host: String): String = map[host] ?: host

    /** Sends a request for an overridden host to the scheme, host and port of its override. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val target = map[request.url.host]?.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(request)
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }
}

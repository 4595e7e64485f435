package com.quatano.android.server.impl

import android.content.Context
import android.util.Log

/**
 * 多源 Plex 服务器发现
 *
 * 策略:
 *   1. plex.tv /api/v2/resources
 *   2. LAN GDM (UDP multicast)      (兜底)
 */
internal suspend fun PlexService.discoverServersBody(token: String, context: Context): List<PlexService.PlexServerCandidate> {
    // A blank token returns empty without trying either source.
    if (token.isBlank()) return emptyList()

    // 1. plex.tv v2 resources
    val viaApi = discoverViaResources(token)
    // GDM runs only when the resources call yields nothing, which includes its HTTP and parse
    // failures.
    if (viaApi.isNotEmpty()) return viaApi

    // 2. LAN GDM 兜底
    Log.w("PlexOAuth", "discoverViaResources empty, fallback to LAN GDM")
    return discoverLanGdm(context)
}

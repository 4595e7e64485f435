package com.quatano.android.server.impl

import kotlinx.serialization.Serializable

/** Jellyfin 认证请求体 (字段名大写) */
@Serializable
data class JellyfinAuthBody(
    val Username: String,
    val Pw: String
)

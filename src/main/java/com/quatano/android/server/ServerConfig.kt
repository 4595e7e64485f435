package com.quatano.android.server

data class ServerConfig(
    val baseUrl: String,      // http://host:port
    val username: String,
    val password: String,
    val apiKey: String = "",  // 直接用 API Key 访问
    val libraryId: String = ""// 选中的媒体库
)

/*
 * Mutable Baidu Netdisk settings; the service rewrites the token, expiry and bdstoken fields in
 * place as it authenticates.
 */
package com.quatano.android.protocol.clouddrive

data class BaiduConfig(
    var name: String = "",
    var dir: String = "",
    var appKey: String = BAIDU_DEFAULT_APP_KEY,
    var secretKey: String = BAIDU_DEFAULT_SECRET_KEY,
    var accessToken: String = "",
    var refreshToken: String = "",
    var expiresAt: Long = 0,
    var authMode: String = "oauth",
    var cookie: String = "",
    var bdstoken: String = ""
)

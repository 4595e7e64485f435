package com.quatano.android.protocol.clouddrive

const val BAIDU_DEFAULT_APP_KEY = "YOUR_BAIDU_APP_KEY"

const val BAIDU_DEFAULT_SECRET_KEY = "YOUR_BAIDU_SECRET_KEY"

const val BAIDU_DOWNLOAD_UA = "pan.baidu.com"

// Web mode is explicit, or implied by a cookie login without an OAuth refresh token.
fun isBaiduWebMode(config: BaiduConfig): Boolean =
    config.authMode.lowercase() == "web" || (config.refreshToken == "" && config.cookie.isNotEmpty())

fun isBaiduNetdiskVideoFile(name: String): Boolean {
    val lower = name.lowercase()
    return CLOUD_VIDEO_EXTENSIONS.any { lower.endsWith(it) }
}

/**
 * Blank appKey, secretKey or authMode fall back to their defaults. expiresAt is read as a double
 * and then truncated, so "1.7E12" gives 1700000000000, and unparsable text gives 0.
 */
fun parseBaiduConfig(raw: Map<String, String>): BaiduConfig {
    var cfg = BaiduConfig(
        name = raw["name"] ?: "",
        dir = raw["dir"] ?: "",
        appKey = (raw["appKey"] ?: "").ifBlank { null } ?: BAIDU_DEFAULT_APP_KEY,
        secretKey = (raw["secretKey"] ?: "").ifBlank { null } ?: BAIDU_DEFAULT_SECRET_KEY,
        accessToken = raw["accessToken"] ?: "",
        refreshToken = raw["refreshToken"] ?: "",
        expiresAt = raw["expiresAt"]?.toDoubleOrNull()?.toLong() ?: 0,
        authMode = (raw["authMode"] ?: "").ifBlank { null } ?: "oauth",
        cookie = raw["cookie"] ?: "",
        bdstoken = raw["bdstoken"] ?: ""
    )
    if (cfg.dir.isBlank()) cfg = cfg.copy(dir = "")
    // A cookie without a refresh token forces web mode, overriding any stored authMode.
    if (cfg.refreshToken == "" && cfg.cookie.isNotEmpty()) {
        cfg = cfg.copy(authMode = "web")
    }
    return cfg
}

/**
 * The keys match parseBaiduConfig, so a saved config parses back to the same fields.
 */
fun configToMap(config: BaiduConfig): Map<String, String> = linkedMapOf(
    "name" to config.name,
    "dir" to config.dir,
    "appKey" to config.appKey,
    "secretKey" to config.secretKey,
    "accessToken" to config.accessToken,
    "refreshToken" to config.refreshToken,
    "expiresAt" to config.expiresAt.toString(),
    "authMode" to config.authMode,
    "cookie" to config.cookie,
    "bdstoken" to config.bdstoken
)

private const val OAUTH_BASE = "https://openapi.baidu.com"

private const val PAN_BASE = "https://pan.baidu.com"

private const val REDIRECT_URI = "oob"

private const val SCOPE = "basic,netdisk"

/**
 * 30 × 60 × 1000 = 1,800,000 ms.
 */
private const val TOKEN_TTL_MS = 30 * 60L * 1000

private const val WEB_APP_ID = "YOUR_BAIDU_WEB_APP_ID"

private const val BROWSER_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

/*
 * Obtains a Plex auth token and server id for a ServerConfig, stores both on the PlexService and
 * returns the id. A non-blank apiKey is used directly as the token. Otherwise the username and
 * password are posted to the plex.tv sign-in endpoint, and the token and id are read from the JSON
 * reply. Every thrown error ends up as a failed Result rather than escaping.
 */
package com.quatano.android.server.impl

import com.quatano.android.server.ServerConfig
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 构造并执行 connect (v2/users/signin) 请求, 返回 serverId
 */
internal fun PlexService.connectBody(config: ServerConfig): Result<String> = runCatching {
    // The trimmed apiKey takes priority even when a username and password are also set.
    if (config.apiKey.isNotBlank()) {
        // 直接用 apiKey 作为 token
        this.token = config.apiKey.trim()
        val p = 0
        // No sign-in call is made on this path, so serverId is fixed to "0" and that same value is
        // returned.
        this.serverId = "$p"
        "$p"
    } else {
        // 用户名/密码认证
        if (config.username.isBlank() && config.password.isBlank()) {
            // This only rejects the case where both fields are blank; with just one blank field,
            // the request is still sent.
            throw IllegalStateException("请先点击「Plex 授权」完成账号授权")
        }
        val body = LoginBody(config.username, config.password)
        val json = body.toJson()
        val request = Request.Builder()
            .url("https://plex.tv/api/v2/users/signin")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Plex-Client-Identifier", "AvPlayer-android-001")
            .addHeader("X-Plex-Product", "AvPlayer")
            .addHeader("X-Plex-Device", "TV")
            .post(json.toRequestBody(jsonBody))
            .build()
        http.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            if (resp.code == 200 || resp.code == 201) {
                if (bodyStr.isNotBlank()) {
                    val obj = runCatching { JSONObject(bodyStr) }.getOrNull()
                        ?: throw IllegalStateException("Plex 登录失败：响应解析错误")
                    // Reads authToken, then authenticationToken, else an empty string, which the
                    // check below turns into a failure.
                    this.token = obj.optString("authToken", obj.optString("authenticationToken", ""))
                    // Both fields are written before the empty-token check, so a failed sign-in
                    // still leaves token empty and serverId replaced.
                    this.serverId = obj.optString("id", "0")
                    if (this.token.isEmpty()) {
                        throw IllegalStateException("Plex 登录失败：未返回 token")
                    }
                    this.serverId
                } else {
                    // A 200 or 201 reply with a blank body is treated as a failure.
                    throw IllegalStateException("Plex 登录失败: HTTP ${resp.code}")
                }
            } else if (resp.code == 400) {
                // Any 400 is reported as a two-factor requirement, without looking at the body.
                throw IllegalStateException("需要二次验证(2FA)")
            } else {
                throw IllegalStateException("Plex 登录失败: HTTP ${resp.code}")
            }
        }
    }
}

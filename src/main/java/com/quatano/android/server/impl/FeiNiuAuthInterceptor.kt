/*
 * Signs OkHttp requests whose path starts with /v/api/. It picks the first config whose trimmed
 * baseUrl prefixes the URL, gets a token from the service, and sets the authx and Authorization
 * headers, replacing any existing values. If any of these steps yields nothing, the request goes
 * out unchanged.
 */
package com.quatano.android.server.impl

import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.server.ServerConfig
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给所有 /v/api/ 请求自动注入菲牛签名头。
 * 其他路径的请求直接放行。
 * 授权 token 由 FeiNiuService 提供。
 */
class FeiNiuAuthInterceptor(
    private val configs: () -> List<ServerSourceConfig>,
    private val feiNiu: () -> FeiNiuService?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val path = req.url.encodedPath
        if (!path.startsWith("/v/api/")) return chain.proceed(req)
        val url = req.url.toString()
        // 找到匹配的源（按 baseUrl 前缀）
        val src = configs().firstOrNull { url.startsWith(it.baseUrl.trimEnd('/')) }
            ?: return chain.proceed(req)
        val svc = feiNiu() ?: return chain.proceed(req)
        // runBlocking holds the calling network thread until the token arrives. A thrown error or
        // a null token falls back to sending the unsigned request.
        val token = runCatching {
            runBlocking { svc.ensureAuthToken(ServerConfig(src.baseUrl, src.username, src.password)) }
        }.getOrNull() ?: return chain.proceed(req)
        // Signs the same encoded path that was checked above, using the default empty body array.
        val authx = FeiNiuAuth.buildAuthx(path)
        val newReq = req.newBuilder()
            .header("authx", authx)
            .header("Authorization", token)
            .build()
        return chain.proceed(newReq)
    }
}

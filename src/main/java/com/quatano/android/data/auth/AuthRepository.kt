/*
 * Manages the account session against a server whose base URL is read from preferences.
 * Credential, email-code and password-reset calls return an access and refresh token pair, which
 * is written to AppPreferences. The repository exposes login state and the cached user by
 * collecting those preferences. All HTTP goes through postJson or getJson, which run on the IO
 * dispatcher and report failures as status code 0 instead of throwing. Authenticated calls retry
 * once after a 401 via refreshTokens, which serializes refreshes behind a mutex. A failed refresh,
 * a logout or a successful password change clears the stored session.
 */
package com.quatano.android.data.auth

import android.os.Build
import android.util.Log

import com.quatano.android.data.prefs.AppPreferences

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "authrepo"

class AuthRepository(
    private val prefs: AppPreferences,
    private val client: OkHttpClient,
    scope: CoroutineScope,
) {
    private val jsonMedia: MediaType = "application/json".toMediaType()

    /**
     * Serializes token refreshes so that concurrent 401 handlers do not each send the same refresh
     * token; see refreshTokens.
     */
    private val refreshMutex = Mutex()

    /**
     * True whenever a non-blank access token is stored. It is set only by the collector in init,
     * not directly by the auth calls.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * The last account JSON from preferences, parsed, or null when none is stored or it does not
     * parse.
     */
    private val _cachedUser = MutableStateFlow<AuthUserInfo?>(null)
    val cachedUser: StateFlow<AuthUserInfo?> = _cachedUser.asStateFlow()

    /**
     * Both collectors run for the life of the given scope. Until preferences emit, the flows hold
     * false and null.
     */
    init {
        scope.launch {
            prefs.accessToken.collect { token ->
                _isLoggedIn.value = !token.isNullOrBlank()
            }
        }
        scope.launch {
            prefs.accountInfoJson.collect { json ->
                _cachedUser.value = parseUser(json.orEmpty())
            }
        }
    }

    suspend fun authHeader(): String {
        val token = prefs.accessToken.first()
        // Yields an empty string rather than a bare "Bearer " prefix when no token is stored.
        return if (token.isNullOrBlank()) "" else "Bearer $token"
    }

    suspend fun register(
        username: String,
        password: String,
        email: String,
    ): AuthResult = doAuthCall("/api/auth/register", username, password, "注册失败，请稍后重试", email)

    suspend fun login(username: String, password: String): AuthResult = doAuthCall(
        "/api/auth/login",
        username,
        password,
        "登录失败，请稍后重试",
    )

    /**
     * Shared by register and login. It sends the credentials together with the platform and the
     * device model, and includes the email only when it is non-blank.
     */
    private suspend fun doAuthCall(
        path: String,
        username: String,
        password: String,
        fallbackErr: String,
        email: String? = null,
    ): AuthResult {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("platform", "android")
            .put("deviceName", Build.MODEL ?: "Android")
        if (!email.isNullOrBlank()) body.put("email", email)
        // An empty token makes postJson leave out the Authorization header.
        val resp = postJson(path, body.toString(), accessToken = "")
        return parseTokenPairResponse(resp, fallbackErr)
    }

    suspend fun sendEmailCode(email: String): SendCodeResult {
        val resp = postJson(
            "/api/auth/email/code",
            JSONObject().put("email", email).toString(),
            accessToken = "",
        )
        if (resp.code == 200) return SendCodeResult(ok = true)
        // A missing or non-numeric body yields 0. The value is rounded up to whole seconds: 1500
        // ms gives 2, and 0 gives 0.
        val retryAfterMs = runCatching {
            JSONObject(resp.body).optDouble("retryAfterMs", 0.0)
        }.getOrDefault(0.0)
        return SendCodeResult(
            ok = false,
            errorMsg = extractError(resp, "发送失败，请稍后重试"),
            retryAfterSec = ceil(retryAfterMs / 1000).toInt(),
        )
    }

    suspend fun loginWithEmail(email: String, code: String): AuthResult {
        val resp = postJson(
            "/api/auth/email/login",
            JSONObject()
                .put("email", email)
                .put("code", code)
                .put("platform", "android")
                .put("deviceName", Build.MODEL ?: "Android")
                .toString(),
            accessToken = "",
        )
        return parseTokenPairResponse(resp, "登录失败，请稍后重试")
    }

    /**
     * Uses the same success check and retry-after rounding as sendEmailCode.
     */
    suspend fun forgotPassword(email: String): SendCodeResult {
        val resp = postJson(
            "/api/auth/password/forgot",
            JSONObject().put("email", email).toString(),
            accessToken = "",
        )
        if (resp.code == 200) return SendCodeResult(ok = true)
        val retryAfterMs = runCatching {
            JSONObject(resp.body).optDouble("retryAfterMs", 0.0)
        }.getOrDefault(0.0)
        return SendCodeResult(
            ok = false,
            errorMsg = extractError(resp, "发送失败，请稍后重试"),
            retryAfterSec = ceil(retryAfterMs / 1000).toInt(),
        )
    }

    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
    ): AuthResult {
        val resp = postJson(
            "/api/auth/password/reset",
            JSONObject()
                .put("email", email)
                .put("code", code)
                .put("newPassword", newPassword)
                .put("platform", "android")
                .put("deviceName", Build.MODEL ?: "Android")
                .toString(),
            accessToken = "",
        )
        return parseTokenPairResponse(resp, "重置失败，请稍后重试")
    }

    /**
     * Accepts status 200 or 201. Success needs both tokens non-blank, and only then are they
     * stored. The user object is saved only if it parses; a missing user still gives ok with a
     * null user.
     */
    private suspend fun parseTokenPairResponse(
        resp: RawResp,
        fallbackErr: String,
    ): AuthResult {
        if (resp.code != 200 && resp.code != 201) {
            return AuthResult(ok = false, errorMsg = extractError(resp, fallbackErr))
        }
        return try {
            val root = JSONObject(resp.body)
            val access = root.optString("accessToken")
            val refresh = root.optString("refreshToken")
            if (access.isBlank() || refresh.isBlank()) {
                AuthResult(ok = false, errorMsg = "服务器响应异常")
            } else {
                prefs.setAccessToken(access)
                prefs.setRefreshToken(refresh)
                val user = root.optJSONObject("user")?.toString().orEmpty().let(::parseUser)
                if (user != null) prefs.setAccountInfoJson(root.optJSONObject("user").toString())
                AuthResult(ok = true, user = user)
            }
        } catch (e: Exception) {
            android.util.Log.w("authrepo", "parseTokenPairResponse parse FAILED", e)
            AuthResult(ok = false, errorMsg = "服务器响应异常")
        }
    }

    suspend fun fetchMe(): AuthUserInfo? {
        return fetchMeInfo()?.user
    }

    /**
     * 同时拉取用户、配额与支付通道开关。
     */
    suspend fun fetchMeInfo(): MeInfo? {
        // With no stored token, returns null without sending a request.
        val token = prefs.accessToken.first().orEmpty()
        if (token.isBlank()) return null
        var resp = getJson("/api/auth/me", accessToken = token)
        // On a 401, tries one refresh, then retries once with the rotated token. Any other non-200
        // result returns null.
        if (resp.code == 401) {
            if (!refreshTokens()) return null
            val newToken = prefs.accessToken.first().orEmpty()
            resp = getJson("/api/auth/me", accessToken = newToken)
        }
        if (resp.code != 200) return null
        return try {
            val root = JSONObject(resp.body)
            val userObj = root.optJSONObject("user") ?: return null
            // A quota object sent beside the user is merged into it, so both parseUser and the
            // stored account JSON include it.
            val quotaFromRoot = root.optJSONObject("quota")
            if (quotaFromRoot != null) {
                userObj.put("quota", quotaFromRoot)
            }
            val user = parseUser(userObj.toString()) ?: return null
            prefs.setAccountInfoJson(userObj.toString())
            val channels = root.optJSONObject("channels")
            // A missing channels object or flag defaults to false. plansJson holds the raw array
            // text, or empty.
            MeInfo(
                user = user,
                channels = PayChannelsInfo(
                    wechat = channels?.optBoolean("wechat", false) ?: false,
                    alipay = channels?.optBoolean("alipay", false) ?: false,
                    huawei = channels?.optBoolean("huawei", false) ?: false,
                    vivo = channels?.optBoolean("vivo", false) ?: false,
                ),
                plansJson = root.optJSONArray("plans")?.toString().orEmpty(),
            )
        } catch (e: Exception) {
            android.util.Log.w("authrepo", "fetchMeInfo parse FAILED", e)
            null
        }
    }

    suspend fun refreshTokens(): Boolean {
        // The token is read before locking, so a changed value after the wait shows another caller
        // already refreshed. Example: two callers both read R1. The first rotates it to R2; the
        // second then sees R2 differs from R1 and returns true without a request.
        val tokenAtCall = prefs.refreshToken.first().orEmpty()
        return refreshMutex.withLock {
            val current = prefs.refreshToken.first().orEmpty()
            // Another caller already rotated the tokens while this one waited for the lock.
            if (current != tokenAtCall && current.isNotBlank()) {
                return@withLock true
            }
            doRefresh(current)
        }
    }

    /**
     * A blank token returns false without clearing anything. Every other outcome except a 200 with
     * both tokens present clears the session; this includes code 0 from a network failure and
     * parse errors.
     */
    private suspend fun doRefresh(refreshToken: String): Boolean {
        if (refreshToken.isBlank()) return false
        val body = JSONObject().put("refreshToken", refreshToken).toString()
        val resp = postJson("/api/auth/refresh", body, accessToken = "")
        if (resp.code == 200) {
            try {
                val root = JSONObject(resp.body)
                val access = root.optString("accessToken")
                val newRefresh = root.optString("refreshToken")
                if (access.isNotBlank() && newRefresh.isNotBlank()) {
                    prefs.setAccessToken(access)
                    prefs.setRefreshToken(newRefresh)
                    root.optJSONObject("user")?.let { prefs.setAccountInfoJson(it.toString()) }
                    return true
                }
            } catch (e: Exception) {
                android.util.Log.w("authrepo", "doRefresh parse FAILED", e)
            }
        }
        // Refresh failed: drop the stored session.
        clearLocalSession()
        return false
    }

    suspend fun logout() {
        val access = prefs.accessToken.first().orEmpty()
        val refresh = prefs.refreshToken.first().orEmpty()
        // The server call is made only when both tokens are stored.
        if (access.isNotBlank() && refresh.isNotBlank()) {
            val body = JSONObject().put("refreshToken", refresh).toString()
            // Server-side revocation; its result is ignored and the local session is cleared anyway.
            postJson("/api/auth/logout", body, accessToken = access)
        }
        clearLocalSession()
    }

    suspend fun clearLocalSession() {
        prefs.clearAuthTokens()
        prefs.clearAccountInfo()
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): AuthResult {
        // A failed refresh after a 401 reports the error from that first 401 response.
        val token = prefs.accessToken.first().orEmpty()
        if (token.isBlank()) return AuthResult(ok = false, errorMsg = "请先登录")
        val body = JSONObject()
            .put("oldPassword", oldPassword)
            .put("newPassword", newPassword)
            .toString()
        var resp = postJson("/api/auth/password", body, accessToken = token)
        if (resp.code == 401) {
            if (!refreshTokens()) {
                return AuthResult(ok = false, errorMsg = extractError(resp, "修改失败，请稍后重试"))
            }
            val newToken = prefs.accessToken.first().orEmpty()
            resp = postJson("/api/auth/password", body, accessToken = newToken)
        }
        if (resp.code != 200) {
            return AuthResult(ok = false, errorMsg = extractError(resp, "修改失败，请稍后重试"))
        }
        // After a successful change the stored session is dropped.
        clearLocalSession()
        return AuthResult(ok = true)
    }

    /**
     * Network or URL errors are logged and become RawResp(0, ""), so callers get code 0 instead of
     * an exception. The base URL is read on every call, and the path is appended directly.
     */
    private suspend fun postJson(path: String, body: String, accessToken: String): RawResp =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = prefs.serverBaseUrl.first().orEmpty()
                val req = Request.Builder()
                    .url("$base$path")
                    .post(body.toRequestBody(jsonMedia))
                    .header("Accept", "application/json")
                    .apply { if (accessToken.isNotBlank()) header("Authorization", "Bearer $accessToken") }
                    .build()
                client.newCall(req).execute().use { r ->
                    RawResp(r.code, r.body?.string().orEmpty())
                }
            }.onFailure { e ->
                android.util.Log.w("authrepo", "postJson FAILED path=$path: ${e.message}")
            }.getOrDefault(RawResp(0, ""))
        }

    /**
     * Same handling as postJson, but sends a GET with no body.
     */
    private suspend fun getJson(path: String, accessToken: String): RawResp =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = prefs.serverBaseUrl.first().orEmpty()
                val req = Request.Builder()
                    .url("$base$path")
                    .get()
                    .header("Accept", "application/json")
                    .apply { if (accessToken.isNotBlank()) header("Authorization", "Bearer $accessToken") }
                    .build()
                client.newCall(req).execute().use { r ->
                    RawResp(r.code, r.body?.string().orEmpty())
                }
            }.onFailure { e ->
                android.util.Log.w("authrepo", "getJson FAILED path=$path: ${e.message}")
            }.getOrDefault(RawResp(0, ""))
        }

    /**
     * A code of 0 means no HTTP response was received.
     */
    private data class RawResp(val code: Int, val body: String)

    /**
     * Uses the body's error field when it is present and non-blank. A non-JSON body, including the
     * empty body from a failed request, gives the fallback.
     */
    private fun extractError(resp: RawResp, fallback: String): String {
        return runCatching {
            val error = JSONObject(resp.body).optString("error")
            if (error.isBlank()) fallback else error
        }.getOrDefault(fallback)
    }

    companion object {
        /**
         * Returns null for blank or malformed input. planExpires falls back to plan_expires, and
         * createdAt falls back to created_at. Only the scrape quota kind is read; missing quota
         * numbers become 0 and a missing tier becomes free.
         */
        fun parseUser(raw: String): AuthUserInfo? {
            if (raw.isBlank()) return null
            return runCatching {
                val obj = JSONObject(raw)
                val quotaObj = obj.optJSONObject("quota")
                fun kindOf(name: String): QuotaKindInfo {
                    val q = quotaObj?.optJSONObject(name)
                    return QuotaKindInfo(
                        used = q?.optInt("used", 0) ?: 0,
                        limit = q?.optInt("limit", 0) ?: 0,
                        resetAt = q?.optLong("resetAt", 0L) ?: 0L,
                    )
                }
                AuthUserInfo(
                    id = obj.optLong("id", 0L),
                    username = obj.optString("username"),
                    plan = obj.optString("plan", "free"),
                    planExpires = if (obj.has("planExpires")) obj.optLong("planExpires", 0L)
                        else obj.optLong("plan_expires", 0L),
                    status = obj.optString("status", "active"),
                    createdAt = obj.optLong(
                        "createdAt",
                        if (obj.has("created_at")) obj.optLong("created_at", 0L) else 0L,
                    ),
                    quota = QuotaSummary(
                        scrape = kindOf("scrape"),
                        tier = quotaObj?.optString("tier", "free") ?: "free",
                    ),
                )
            }.getOrNull()
        }
    }
}

/*
 * Talks to the server's payment endpoints for listing plans, creating orders and reading order
 * status. Each public method sends its request through getJson or postJson, which run the blocking
 * OkHttp call on the IO dispatcher, read the base URL from AppPreferences and turn any thrown
 * error into a RawResp with code 0. On a 401 each method calls AuthRepository.refreshTokens once,
 * re-reads the token from preferences and repeats the identical request. A second 401 is handled
 * like any other non-success code. Results are result objects carrying user-facing messages or,
 * for the status calls, a nullable status string.
 */
package com.quatano.android.data.auth

import android.util.Log

import com.quatano.android.data.prefs.AppPreferences

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "payrepo"

/**
 * Client for the QR payment endpoints:
 *  • GET  /api/pay/plans            — list plans + enabled channels
 *  • POST /api/pay/order            — create order, returns { orderId, orderNo, pay:{qrImage} }
 *  • GET  /api/pay/order/{id}       — status poll
 *  • POST /api/pay/order/{id}/query — on-demand status query
 *
 * Sends the Bearer access token; on 401 refreshes exactly once and retries.
 */
class PayRepository(
    private val prefs: AppPreferences,
    private val client: OkHttpClient,
    private val authRepository: AuthRepository,
) {
    /**
     * Shared content type for every POST body sent by postJson.
     */
    private val jsonMedia = "application/json".toMediaType()

    /**
     * GET /api/pay/plans. Parses {plans:[{id,name,days,priceCents}], channels:{...}}.
     * If the call fails or parsing blows up, returns ok=false.
     */
    suspend fun fetchPlans(): PlansResult {
        var resp = getJson("/api/pay/plans", prefs.accessToken.first())
        // Only one refresh per call: if the repeated request also returns 401 it falls through to
        // the non-200 branch and extractError.
        if (resp.code == 401) {
            if (!authRepository.refreshTokens()) {
                return PlansResult(ok = false, errorMsg = "登录已过期，请重新登录")
            }
            resp = getJson("/api/pay/plans", prefs.accessToken.first())
        }
        // A server never returns code 0; getJson returns it when the request could not be built or
        // sent.
        if (resp.code == 0) return PlansResult(ok = false, errorMsg = "无法连接服务器")
        if (resp.code != 200) {
            val detail = extractError(resp, "获取套餐失败")
            return PlansResult(ok = false, errorMsg = detail)
        }
        return try {
            val json = JSONObject(resp.body)
            // A missing plans array is not an error, so the result is ok with an empty list.
            // Non-object entries are skipped by the continue below, so
            // [{"id":"m","days":30,"priceCents":1800}, 5] yields one plan with an empty name.
            val plansArr = json.optJSONArray("plans")
            val plans = mutableListOf<MemberPlanInfo>()
            if (plansArr != null) {
                for (i in 0 until plansArr.length()) {
                    val o = plansArr.optJSONObject(i) ?: continue
                    plans += MemberPlanInfo(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        days = o.optInt("days", 0),
                        priceCents = o.optInt("priceCents", 0),
                    )
                }
            }
            // Without a channels object every flag stays false, so the result is ok but offers no
            // channel.
            val ch = json.optJSONObject("channels")
            val channels = PayChannelsInfo(
                wechat = ch?.optBoolean("wechat", false) ?: false,
                alipay = ch?.optBoolean("alipay", false) ?: false,
                huawei = ch?.optBoolean("huawei", false) ?: false,
                vivo = ch?.optBoolean("vivo", false) ?: false,
            )
            PlansResult(ok = true, plans = plans, channels = channels)
        } catch (e: Exception) {
            // Reached when a successful body is not a JSON object, such as an empty body;
            // JSONObject throws and the user gets a generic server-response message.
            Log.w("payrepo", "fetchPlans parse FAILED", e)
            PlansResult(ok = false, errorMsg = "服务器响应异常")
        }
    }

    /**
     * POST /api/pay/order (401 → refresh + 1 retry). Generates a fresh
     * credential UUID per call; the retry after a refresh reuses the same body.
     *
     * Outcomes:
     *  • 200/201 + qrImage non-empty → ok, return orderId/orderNo/qrImage
     *  • 200/201 + qrImage blank     → not ok, message asks user to retry
     *  • 409 CHANNEL_NOT_ENABLED     → not ok, friendly message
     *  • other codes                 → not ok, extract `error` field
     *  • network/0                   → not ok, "无法连接服务器"
     */
    suspend fun createOrder(planId: String, channel: String): CreateOrderResult {
        val accessToken = prefs.accessToken.first()
        // Dashes are stripped, leaving 32 hex characters. The body is serialized once here, so the
        // post-refresh retry cannot carry a different credential.
        val credential = UUID.randomUUID().toString().replace("-", "")
        val body = JSONObject()
            .put("planId", planId)
            .put("channel", channel)
            .put("credential", credential)
            .toString()
        var resp = postJson("/api/pay/order", body, accessToken)
        if (resp.code == 401) {
            if (!authRepository.refreshTokens()) {
                return CreateOrderResult(ok = false, errorMsg = "登录已过期，请重新登录")
            }
            // Uses a freshly read token rather than accessToken captured above, which would still
            // be the rejected one.
            resp = postJson("/api/pay/order", body, prefs.accessToken.first())
        }
        if (resp.code == 0) {
            return CreateOrderResult(ok = false, errorMsg = "无法连接服务器")
        }
        // This is a plain substring test on the raw body. A 409 without that marker goes to the
        // generic branch below.
        if (resp.code == 409 && resp.body.contains("CHANNEL_NOT_ENABLED")) {
            return CreateOrderResult(ok = false, errorMsg = "该支付渠道暂未开通")
        }
        // Both 200 and 201 count as success. Any other code, including a second 401, yields the
        // server's error field or the fallback text.
        if (resp.code != 201 && resp.code != 200) {
            return CreateOrderResult(ok = false, errorMsg = extractError(resp, "下单失败，请稍后重试"))
        }
        return try {
            val json = JSONObject(resp.body)
            val pay = json.optJSONObject("pay")
            // A missing pay object and a missing qrImage field both give an empty string, so they
            // end in the blank-QR failure, not the catch.
            val qr = pay?.optString("qrImage") ?: ""
            if (qr.isBlank()) {
                CreateOrderResult(ok = false, errorMsg = "订单已过期或二维码不可用，请重新下单")
            } else {
                // Only the QR image is checked. A missing orderId becomes 0 and a missing orderNo
                // becomes empty while ok stays true.
                val orderId = json.optLong("orderId", 0L)
                val orderNo = json.optString("orderNo")
                CreateOrderResult(ok = true, orderId = orderId, orderNo = orderNo, qrImageDataUrl = qr)
            }
        } catch (e: Exception) {
            Log.w("payrepo", "createOrder parse FAILED", e)
            CreateOrderResult(ok = false, errorMsg = "服务器响应异常")
        }
    }

    /**
     * GET /api/pay/order/{id} (auth, 401 → refresh + 1 retry). Returns the
     * remote `status` string. Network/parse failures return null.
     */
    suspend fun getOrderStatus(orderId: Long): String? {
        // A failed refresh, a network failure (code 0) and any non-200 code all return null, so
        // callers cannot tell them apart.
        var resp = getJson("/api/pay/order/$orderId", prefs.accessToken.first())
        if (resp.code == 401) {
            if (!authRepository.refreshTokens()) return null
            resp = getJson("/api/pay/order/$orderId", prefs.accessToken.first())
        }
        if (resp.code != 200) return null
        return try {
            // optString returns an empty string when status is absent, so a 200 without it yields
            // "" rather than null.
            JSONObject(resp.body).optString("status")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * POST /api/pay/order/{id}/query (auth, 401 → refresh+1).
     * 200 → returns `status` string; other codes → null.
     */
    suspend fun queryOrder(orderId: Long): String? {
        // Same flow as getOrderStatus, but it POSTs an empty JSON object to the query endpoint;
        // the result mapping is identical.
        var resp = postJson("/api/pay/order/$orderId/query", "{}", prefs.accessToken.first())
        if (resp.code == 401) {
            if (!authRepository.refreshTokens()) return null
            resp = postJson("/api/pay/order/$orderId/query", "{}", prefs.accessToken.first())
        }
        if (resp.code != 200) return null
        return try {
            JSONObject(resp.body).optString("status")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * code is the HTTP status, or 0 when no response was obtained; body is the response text or
     * empty.
     */
    private data class RawResp(val code: Int, val body: String)

    /**
     * Runs on Dispatchers.IO because execute() blocks the calling thread until the response
     * arrives.
     */
    private suspend fun postJson(
        path: String,
        jsonBody: String,
        accessToken: String,
    ): RawResp = withContext(Dispatchers.IO) {
        try {
            // The base URL is read on every call and joined by plain concatenation, so a trailing
            // slash on the base produces a doubled slash.
            val base = prefs.serverBaseUrl.first()
            val url = base + path
            val req = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody(jsonMedia))
                .header("Accept", "application/json")
                .let {
                    // With a blank token the Authorization header is left out and the request is
                    // sent unauthenticated.
                    if (accessToken.isNotBlank()) it.header("Authorization", "Bearer $accessToken") else it
                }
                .build()
            // use closes the response once the body is read; a null body becomes an empty string.
            client.newCall(req).execute().use { httpResp ->
                RawResp(httpResp.code, httpResp.body?.string().orEmpty())
            }
        } catch (t: Throwable) {
            // Catching Throwable maps bad URLs and I/O failures alike to code 0. Only the message
            // is logged, without the stack trace.
            Log.w("payrepo", "postJson FAILED path=$path: ${t.message}")
            RawResp(0, "")
        }
    }

    /**
     * Mirrors postJson apart from the GET method, with the same base URL, header and failure
     * handling.
     */
    private suspend fun getJson(
        path: String,
        accessToken: String,
    ): RawResp = withContext(Dispatchers.IO) {
        try {
            val base = prefs.serverBaseUrl.first()
            val url = base + path
            val req = Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .let {
                    if (accessToken.isNotBlank()) it.header("Authorization", "Bearer $accessToken") else it
                }
                .build()
            client.newCall(req).execute().use { httpResp ->
                RawResp(httpResp.code, httpResp.body?.string().orEmpty())
            }
        } catch (t: Throwable) {
            Log.w("payrepo", "getJson FAILED path=$path: ${t.message}")
            RawResp(0, "")
        }
    }

    /**
     * Returns the body's error field, so {"error":"x"} gives x. A blank or missing field, or a
     * body that is not a JSON object, gives fallback.
     */
    private fun extractError(resp: RawResp, fallback: String): String {
        return try {
            JSONObject(resp.body).optString("error").ifBlank { fallback }
        } catch (_: Throwable) {
            fallback
        }
    }
}

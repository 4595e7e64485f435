/*
 * Reads the responses a page has recorded in window.__woCap, finds access and refresh tokens in
 * them, and checks those tokens with the service before passing them to onCreds.
 * captureUnicomLogin drives the flow and updates the busy and status states, and clears busy on
 * every exit. evalJs runs script on the main thread and suspends until the result arrives.
 * extractUnicomTokens searches the parsed JSON recursively.
 */
package com.quatano.android.ui.screens.connect

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.clouddrive.ChinaUnicomCloudService
import com.quatano.android.protocol.clouddrive.CloudDriveSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.coroutines.resume

/** 从 hook 捕获里提取 accessToken/refreshToken。 */
suspend fun captureUnicomLogin(
    service: ChinaUnicomCloudService,
    onCreds: (Map<String, String>) -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    webView: MutableState<WebView?>
) {
    busy.value = true
    status.value = I18n.t("正在捕获登录凭据...")
    val captureJson = run {
        val wv = webView.value ?: return@run "[]"
        val raw = evalJs(wv, "JSON.stringify(window.__woCap||[])") ?: return@run "[]"
        // evaluateJavascript JSON-encodes its result, so the stringified array arrives as a quoted
        // string literal. Decoding it once yields the array text. A non-string result or a parse
        // error falls back to "[]".
        runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() ?: "[]"
    }
    // Used only in the failure message; text that does not parse counts as 0.
    val count = runCatching { JSONArray(captureJson).length() }.getOrDefault(0)
    val creds = extractUnicomTokens(captureJson)
    if (creds == null) {
        busy.value = false
        status.value =
            I18n.t("未捕获到登录凭据（已捕获") + " " + count + " " + I18n.t("条响应）")
        return
    }
    status.value = I18n.t("正在验证联通云盘连接...")
    val sessionMap = mutableMapOf(
        "accessToken" to creds.first,
        "refreshToken" to creds.second,
        "ua" to ""
    )
    val session = CloudDriveSession(sessionMap)
    val ok = service.testConnection(session)
    busy.value = false
    if (ok) {
        // On success status is left as is and busy is already false.
        onCreds(sessionMap)
    } else {
        status.value = I18n.t("验证失败：") + service.lastStatus
    }
}

/** 在 WebView 中执行脚本，返回 evaluateJavascript 交回的 JSON 编码结果（主线程执行）。 */
suspend fun evalJs(webView: WebView, script: String): String? = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine { cont -> webView.evaluateJavascript(script) { cont.resume(it) } }
}

/**
 * 从捕获的响应（JSON 数组，每项为一段响应文本）里找 accessToken/refreshToken，取最后一次出现的一对；
 * 找不到 accessToken 返 null。
 */
fun extractUnicomTokens(captureJson: String): Pair<String, String>? {
    val found = mutableMapOf<String, String>()
    fun walk(node: Any?) {
        when (node) {
            is JSONObject -> node.keys().forEach { k ->
                val v = node.opt(k)
                // Both spellings map to one slot, and a later match overwrites an earlier one.
                // Access and refresh each keep their own last value.
                val key = when (k) { "accessToken", "access_token" -> "access"; "refreshToken", "refresh_token" -> "refresh"; else -> null }
                // A token key whose value is empty or not a string is searched further, like any
                // other value.
                if (key != null && v is String && v.isNotEmpty()) found[key] = v else walk(v)
            }
            is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i))
            is String -> runCatching { JSONTokener(node).nextValue() }.getOrNull()?.takeIf { it !is String }?.let(::walk)
        }
    }
    // Parse errors are ignored, and tokens found before the error are kept.
    runCatching { walk(JSONArray(captureJson)) }
    val access = found["access"] ?: return null
    // Refresh becomes "" when none was found.
    return access to found["refresh"].orEmpty()
}

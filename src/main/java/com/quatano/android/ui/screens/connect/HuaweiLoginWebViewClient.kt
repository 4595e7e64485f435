/*
 * Intercepts WebView navigations to the configured redirect URI, takes the authorization code from
 * its query and exchanges it through HwDriveService in a coroutine on the given scope. During the
 * exchange it sets the shared busy and status states. On success it passes a string map of
 * credentials to onCreds; a blank access token sets a failure status instead.
 */
package com.quatano.android.ui.screens.connect

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.impl.HwDriveService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HuaweiLoginWebViewClient(
    private val config: HwDriveService.Config,
    private val scope: CoroutineScope,
    private val service: HwDriveService,
    private val onCreds: (Map<String, String>) -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val name: String
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // This is a prefix match, so the redirect URI followed by any query string still matches.
        if (url.startsWith(config.redirectUri)) {
            // A missing code parameter becomes an empty string, fails the blank check and lets the
            // WebView load the URL normally.
            val code = Uri.parse(url).getQueryParameter("code").orEmpty()
            if (code.isNotBlank()) {
                scope.launch {
                    busy.value = true
                    status.value = I18n.t("正在换取 token...")
                    val result = service.exchangeCode(config, code)
                    // Busy is cleared before the result is checked, so it resets on both success
                    // and failure.
                    busy.value = false
                    if (result.accessToken.isBlank()) {
                        status.value = I18n.t("换取 token 失败，请重试")
                    } else {
                        onCreds(
                            buildMap {
                                // A blank name falls back to a default localized label.
                                put("name", name.ifBlank { I18n.t("华为云盘") })
                                put("clientId", result.clientId)
                                put("clientSecret", result.clientSecret)
                                put("redirectUri", result.redirectUri)
                                put("baseUrl", result.baseUrl)
                                put("accessToken", result.accessToken)
                                put("refreshToken", result.refreshToken)
                                // The map holds only strings, so expiresAt is stored as its string
                                // form.
                                put("expiresAt", result.expiresAt.toString())
                            }
                        )
                    }
                }
                // Returning true stops the WebView from loading the redirect URI itself.
                return true
            }
        }
        return false
    }
}

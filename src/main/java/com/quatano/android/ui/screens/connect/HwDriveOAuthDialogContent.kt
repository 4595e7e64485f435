/*
 * Shows a dialog body with a title row and a WebView that opens the authorization url, then
 * watches the WebView's navigation for a redirect to sess.redirectUri. On that redirect it reads
 * the code query parameter and, inside scope, passes it with sess to hwDrive.exchangeCode, then
 * reports the resulting config through onDone. A missing code, a blank access token or the close
 * button report null instead, so a non-null value always carries a non-blank access token.
 */
package com.quatano.android.ui.screens.connect

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.impl.HwDriveService
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * sess supplies the redirect prefix and the session passed to the exchange; scope runs that
 * suspending exchange outside composition.
 */
internal class HwDriveOAuthDialogContent(
    private val sess: HwDriveService.Config,
    private val scope: CoroutineScope,
    private val hwDrive: HwDriveService,
    private val onDone: (HwDriveService.Config?) -> Unit,
    private val url: String,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().height(560.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = I18n.t("\u534e\u4e3a\u4e91\u76d8\u6388\u6743"),
                    modifier = Modifier.weight(1f),
                    color = DT.TEXT_PRIMARY,
                    fontSize = DT.FONT_BODY_LG.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Closing reports null, the same outcome as a failed authorization.
                IconButton(onClick = { onDone(null) }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        webViewClient = object : WebViewClient() {
                            // Intercepts the OAuth redirect and exchanges the returned code for tokens.
                            override fun shouldOverrideUrlLoading(view: WebView, requestUrl: String): Boolean {
                                // Only redirect URLs are handled here; every other page loads
                                // normally in the WebView.
                                if (requestUrl.startsWith(sess.redirectUri)) {
                                    // A redirect with no code parameter becomes an empty string,
                                    // which takes the null branch below.
                                    val code = Uri.parse(requestUrl).getQueryParameter("code") ?: ""
                                    if (code.isNotBlank()) {
                                        // The exchange suspends, so it runs in scope rather than
                                        // blocking the WebView callback, and onDone is called
                                        // later from that coroutine.
                                        scope.launch {
                                            val config = hwDrive.exchangeCode(sess, code)
                                            onDone(if (config.accessToken.isBlank()) null else config)
                                        }
                                    } else {
                                        onDone(null)
                                    }
                                    // Returning true stops the WebView from loading the redirect
                                    // URL itself.
                                    return true
                                }
                                return false
                            }
                        }
                        // The qualifier is needed because WebView has its own url property;
                        // loading in the factory opens the page once, when the view is created,
                        // not on each recomposition.
                        loadUrl(this@HwDriveOAuthDialogContent.url)
                    }
                },
                modifier = Modifier.fillMaxSize().padding(bottom = 8.dp),
            )
        }
    }
}

/*
 * Checks a CMCC cloud login made in a WebView and turns it into credentials.
 * fetchCmccAuthorizationCookie reads the authorization cookie stored for CMCC_LOGIN_URL, and
 * checkCmccLogin puts it in a CloudDriveSession and runs testConnection on it. If the test passes,
 * onCreds gets the credential map. busy and status are Compose states shared with the caller, and
 * every exit from checkCmccLogin sets busy back to false.
 */
package com.quatano.android.ui.screens.connect

import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.clouddrive.CMCC_LOGIN_URL
import com.quatano.android.protocol.clouddrive.ChinaMobileCloudService
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.clouddrive.cmccAccountOf
import com.quatano.android.protocol.clouddrive.parseCmccConfig

internal suspend fun checkCmccLogin(
    service: ChinaMobileCloudService,
    onCreds: (Map<String, String>) -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
) {
    busy.value = true
    val auth = fetchCmccAuthorizationCookie()
    if (auth.isBlank()) {
        busy.value = false
        status.value = I18n.t("未捕获到登录凭据，请先在登录页完成登录")
        return
    }
    status.value = I18n.t("正在验证移动云盘连接...")
    // ua and apiHost start out empty. The map is mutable so that account can be added after the
    // connection test, before onCreds gets it.
    val creds = mutableMapOf("authorization" to auth, "ua" to "", "apiHost" to "")
    val session = CloudDriveSession(creds)
    if (service.testConnection(session)) {
        // The account name is optional; a parse failure leaves it out
        val account = runCatching { cmccAccountOf(parseCmccConfig(creds)) }.getOrNull().orEmpty()
        if (account.isNotBlank()) creds["account"] = account
        busy.value = false
        onCreds(creds)
    } else {
        busy.value = false
        status.value = I18n.t("验证失败：") + service.lastStatus
    }
}

/** 登录页写下的 authorization Cookie（值经 URL 编码，如 "Basic%20…"）；未登录为空。 */
internal fun fetchCmccAuthorizationCookie(): String {
    // If CookieManager throws, it is treated as having no cookies, and the result is an empty
    // string.
    val cookies = runCatching { CookieManager.getInstance().getCookie(CMCC_LOGIN_URL) }.getOrNull().orEmpty()
    // The cookie header looks like "x=1; Authorization=Basic%20abc". The first pair whose name
    // matches "authorization" in any letter case is used. Its value is "Basic%20abc", and that
    // decodes to "Basic abc".
    val raw = cookies.split(';').map { it.trim() }
        .firstOrNull { it.substringBefore('=').equals("authorization", ignoreCase = true) }
        ?.substringAfter('=').orEmpty()
    return Uri.decode(raw)
}

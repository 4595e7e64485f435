/*
 * Takes the merged cookie from TianyiCloudService, tests it with the service, then tries to add
 * the account name before handing the credentials to onCreds. busy is set first and cleared on
 * each exit path. status reports a blank cookie or a failed test.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableState

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.clouddrive.TianyiCloudService

/** 验证天翼云盘登录：取合并 Cookie → testConnection → 回灌 creds。 */
suspend fun verifyTianyiLogin(
    service: TianyiCloudService,
    onCreds: (Map<String, String>) -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
    busy.value = true
    val cookie = TianyiCloudService.fetchMergedCookies()
    if (cookie.isBlank()) {
        busy.value = false
        status.value = I18n.t("未捕获到 Cookie，请先在登录页完成登录")
        return
    }
    status.value = I18n.t("正在验证天翼云盘连接...")
    // This same mutable map is later given "account", so onCreds sees that entry when lookup
    // succeeds.
    val creds = mutableMapOf("cookie" to cookie, "ua" to "")
    val session = CloudDriveSession(creds)
    val ok = service.testConnection(session)
    if (!ok) {
        busy.value = false
        status.value = I18n.t("验证失败：") + service.lastStatus
        return
    }
    // 尽力拉取账号，失败则忽略
    runCatching {
        val simpleCfg = TianyiCloudService.parseTianyiConfig(creds)
        val account = service.getAccount(simpleCfg)
        if (account.isNotBlank()) creds["account"] = account
    }
    busy.value = false
    onCreds(creds)
}

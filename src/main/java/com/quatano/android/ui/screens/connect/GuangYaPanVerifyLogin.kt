/*
 * Finishes the GuangYaPan SMS login. verifySmsCode and then signin run in that order on the same
 * config. Only after both succeed is the display name set and config turned into a map for
 * onCreds. Any failure stops early, clears busy and adds service.lastStatus to status.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableState
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.clouddrive.GuangYaPanConfig
import com.quatano.android.protocol.clouddrive.GuangYaPanService

internal suspend fun verifyGuangYaPanLogin(
    service: GuangYaPanService,
    config: GuangYaPanConfig,
    name: String?,
    code: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    onCreds: (Map<String, String>) -> Unit,
) {
    // The blank check uses the raw input, but the code is trimmed before it is verified.
    if (code.value.isBlank()) {
        status.value = I18n.t("请输入验证码")
        return
    }
    busy.value = true
    status.value = I18n.t("正在登录...")
    if (!service.verifySmsCode(config, code.value.trim())) {
        busy.value = false
        status.value = I18n.t("验证码校验失败：") + service.lastStatus
        return
    }
    if (!service.signin(config)) {
        busy.value = false
        status.value = I18n.t("登录失败：") + service.lastStatus
        return
    }
    // A null name is stored as an empty string.
    config.name = name.orEmpty()
    busy.value = false
    onCreds(service.configToMap(config))
}

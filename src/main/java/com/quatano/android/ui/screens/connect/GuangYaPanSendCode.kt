/*
 * Asks GuangYaPanService to send an SMS code. It saves the trimmed phone number on config,
 * refreshes the captcha token, then sends the code. If either call fails, it stops and adds
 * service.lastStatus to status. On success it clears busy and sets countdown to 60 for the
 * countdown label.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.clouddrive.GuangYaPanConfig
import com.quatano.android.protocol.clouddrive.GuangYaPanService

internal suspend fun sendGuangYaPanCode(
    config: GuangYaPanConfig,
    service: GuangYaPanService,
    phone: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
) {
    // This is written before the blank check, so config keeps the trimmed value even when it is
    // rejected.
    config.phoneNumber = phone.value.trim()
    if (config.phoneNumber.isBlank()) {
        status.value = I18n.t("请输入手机号")
        return
    }
    busy.value = true
    status.value = I18n.t("正在发送验证码...")
    // sendSmsCode runs only if the captcha refresh succeeds.
    if (!service.refreshCaptchaToken(config)) {
        busy.value = false
        status.value = I18n.t("发送失败：") + service.lastStatus
        return
    }
    if (!service.sendSmsCode(config)) {
        busy.value = false
        status.value = I18n.t("发送失败：") + service.lastStatus
        return
    }
    busy.value = false
    countdown.intValue = 60
    status.value = I18n.t("验证码已发送")
}

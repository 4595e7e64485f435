/*
 * Picks the submit button text from the same busy and mode states that loginScreenAction uses, so
 * the label matches what a click will submit.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.ui.theme.DT

@Composable
internal fun RowScope.LoginSubmitLabel(
    busy: Boolean,
    forgotMode: MutableState<Boolean>,
    emailMode: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
) {
    // Order decides ties: busy beats every mode, and forgot beats email. The register label shows
    // only when email mode is off, matching the register flag in loginScreenAction.
    val t = if (busy) I18n.t("请稍候…")
    else if (forgotMode.value) I18n.t("重置密码")
    else if (emailMode.value) I18n.t("登录")
    else if (registerMode.value) I18n.t("注册并登录")
    else I18n.t("登录")
    Text(t, fontSize = DT.FONT_BODY_LG.sp)
}

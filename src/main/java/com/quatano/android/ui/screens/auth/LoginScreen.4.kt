/*
 * Helpers for an account screen: they read and write Compose MutableState values, check a
 * password-change form before passing it to a callback supplied by the caller, build a membership
 * label, and draw one quota line. The password check and the result callback both write to the
 * same error state, and that state is how failures reach the UI.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.AuthResult
import com.quatano.android.data.auth.AuthUserInfo
import com.quatano.android.ui.theme.DT
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This and the other single-state readers below only return state.value through the Compose
 * property delegate.
 */
private fun isFlagChecked(state: MutableState<Boolean>): Boolean {
    val flag by state
    return flag
}

private fun setFlagChecked(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

private fun currentPasswordValue(state: MutableState<String>): String {
    val value by state
    return value
}

private fun newPasswordValue(state: MutableState<String>): String {
    val value by state
    return value
}

private fun confirmPasswordValue(state: MutableState<String>): String {
    val value by state
    return value
}

private fun fieldValue(state: MutableState<String>): String {
    val value by state
    return value
}

private fun submitPasswordChange(
    onChangePassword: (current: String, new: String, callback: (AuthResult) -> Unit) -> Unit,
    current: MutableState<String>,
    error: MutableState<String>,
    newPass: MutableState<String>,
    confirm: MutableState<String>
) {
    // The checks run in order, and only the first one that fails reports an error, so a blank
    // current password hides a too-short new one.
    when {
        currentPasswordValue(current).isBlank() ->
            setErrorText(error, I18n.t("请输入原密码"))
        // Length counts characters, so a 7-character password fails here and an 8-character one
        // passes.
        newPasswordValue(newPass).length < 8 ->
            setErrorText(error, I18n.t("密码至少 8 位"))
        newPasswordValue(newPass) != confirmPasswordValue(confirm) ->
            setErrorText(error, I18n.t("两次输入的密码不一致"))
        else -> {
            // Only a failed result writes the error state; on success the error text already shown
            // is left as it is.
            val result: (AuthResult) -> Unit = {
                if (!it.ok) {
                    // A blank error message from the result is replaced by a generic network-error
                    // text.
                    setErrorText(error, it.errorMsg.ifBlank {
                        I18n.t("网络错误，请稍后重试")
                    })
                }
            }
            onChangePassword(currentPasswordValue(current), newPasswordValue(newPass), result)
        }
    }
}

private fun memberTierText(user: AuthUserInfo?): String {
    if (user == null) return ""
    // planExpires is read as epoch milliseconds. Any other plan, or an expiry of 0 or less, gets
    // the free-tier label.
    return if (user.plan == "member" && user.planExpires > 0L) {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val exp = sdf.format(Date(user.planExpires))
        "${I18n.t("会员")} · ${I18n.t("到期")} $exp"
    } else {
        I18n.t("免费版")
    }
}

@Composable
private fun QuotaRow(label: String, used: Int?, limit: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = DT.TEXT_SECONDARY,
            fontSize = DT.FONT_BODY.sp
        )
        // A negative limit means the quota is unlimited
        val limitText = if (limit != null && limit < 0) {
            "$used / ${I18n.t("不限")}"
        } else {
            "$used / $limit"
        }
        Text(
            text = limitText,
            color = DT.TEXT_PRIMARY,
            fontSize = DT.FONT_BODY.sp
        )
    }
}

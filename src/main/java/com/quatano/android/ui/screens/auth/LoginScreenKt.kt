/*
 * Validates the login and registration form held in Compose MutableState cells, then hands the
 * values to caller-supplied request lambdas and turns their asynchronous results into a cooldown
 * value, an error message or a Toast. The submit handler chooses one of three paths (email-code
 * register, email-code login, or username login/register) and stops at the first failing check
 * after writing errorMsg. The send-code handlers share the resendCooldown counter with the form:
 * while it is above zero, or while a send is in flight, no new code request is made. All network
 * work happens inside the passed lambdas; these functions only read state and write it back.
 */
package com.quatano.android.ui.screens.auth

import android.content.Context
import android.util.Patterns
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.AuthResult
import com.quatano.android.data.auth.SendCodeResult

// State readers and writers used by the login form, the send-code handlers and the submit handler,
// together with the result callbacks they pass along. The error message setter used here,
//   private fun writeText101(state: MutableState<String>, s: String)
// is declared with the rest of the login form.

private fun readFlag80(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText84(state: MutableState<String>): String = state.value

private fun readText88(state: MutableState<String>): String = state.value

private fun readText92(state: MutableState<String>): String = state.value

private fun readText96(state: MutableState<String>): String = state.value

private fun readText100(state: MutableState<String>): String = state.value

private fun readFlag104(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag105(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText108(state: MutableState<String>): String = state.value

private fun readText112(state: MutableState<String>): String = state.value

/**
 * Any value above zero in the cooldown cell blocks both send-code handlers.
 */
private fun readCount116(state: MutableState<Int>): Int = state.value

private fun writeCount117(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlag120(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag121(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText124(state: MutableState<String>): String = state.value

private fun readText128(state: MutableState<String>): String = state.value

private fun readText132(state: MutableState<String>): String = state.value

/**
 * Returns without any message when a send is in flight, the cooldown is running or the email is
 * invalid. A failed send with no retry hint leaves the cooldown at 0, so the user can retry at
 * once.
 */
private fun sendCodeByEmail136(
    sendingCode: Boolean,
    resendCooldown: MutableState<Int>,
    emailInput: MutableState<String>,
    sendCode: (String, (SendCodeResult) -> Unit) -> Unit,
) {
    // The in-flight and cooldown checks come before validation, so a busy or cooling-down form
    // never reaches the request.
    if (sendingCode || readCount116(resendCooldown) > 0) return
    // The address is trimmed before matching, and the same trimmed string is what gets sent.
    if (!Patterns.EMAIL_ADDRESS.matcher(readText108(emailInput).trim()).matches()) return
    sendCode(readText108(emailInput).trim()) { result ->
        if (result.ok) {
            writeCount117(resendCooldown, 60)
        } else if (result.retryAfterSec > 0) {
            // The server's retry hint is capped at two minutes, so 45 stays 45 and 300 becomes
            // 120.
            writeCount117(resendCooldown, minOf(result.retryAfterSec, 120))
        }
    }
}

/**
 * Gates and sets the cooldown like sendCodeByEmail136, but on failure it also writes errorMsg.
 */
private fun sendCodeByEmail140(
    sendingCode: Boolean,
    resendCooldown: MutableState<Int>,
    emailInput: MutableState<String>,
    sendCode: (String, (SendCodeResult) -> Unit) -> Unit,
    errorMsg: MutableState<String>,
) {
    if (sendingCode || readCount116(resendCooldown) > 0) return
    if (!Patterns.EMAIL_ADDRESS.matcher(readText124(emailInput).trim()).matches()) return
    sendCode(readText124(emailInput).trim()) { result ->
        if (result.ok) {
            writeCount117(resendCooldown, 60)
        } else {
            if (result.retryAfterSec > 0) {
                writeCount117(resendCooldown, minOf(result.retryAfterSec, 120))
            }
            // A blank server message falls back to a generic localized send-failure text.
            writeText101(errorMsg, result.errorMsg.ifBlank { I18n.t("发送失败，请稍后重试") })
        }
    }
}

/**
 * isEmailCodeRegister is tested before isEmailCodeLogin, so when both are true the register path
 * wins. When neither is true the username path runs. No request is issued unless every check
 * passes.
 */
private fun onSubmit178(
    isEmailCodeRegister: MutableState<Boolean>,
    isEmailCodeLogin: MutableState<Boolean>,
    usernameInput: MutableState<String>,
    usernamePasswordInput: MutableState<String>,
    isRegisterMode: MutableState<Boolean>,
    usernameConfirmInput: MutableState<String>,
    registerEmailInput: MutableState<String>,
    emailInput: MutableState<String>,
    loginEmailInput: MutableState<String>,
    codeInput: MutableState<String>,
    passwordInput: MutableState<String>,
    confirmInput: MutableState<String>,
    errorMsg: MutableState<String>,
    registerWithEmailCode: (String, String, String, (AuthResult) -> Unit) -> Unit,
    loginWithEmailCode: (String, String, (AuthResult) -> Unit) -> Unit,
    registerWithUsername: (String, String, String, (AuthResult) -> Unit) -> Unit,
    loginWithUsername: (String, String, (AuthResult) -> Unit) -> Unit,
    context: Context,
) {
    if (readFlag120(isEmailCodeRegister)) {
        val email = readText124(emailInput).trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            writeText101(errorMsg, I18n.t("请输入有效的邮箱地址"))
            return
        }
        val code = readText112(codeInput).trim()
        // Only the trimmed length is checked here, so " 123456 " passes as "123456".
        if (code.length != 6) {
            writeText101(errorMsg, I18n.t("请输入 6 位数字验证码"))
            return
        }
        // The password is not trimmed, so surrounding spaces count toward the 8-character minimum.
        if (readText128(passwordInput).length < 8) {
            writeText101(errorMsg, I18n.t("密码至少 8 位"))
            return
        }
        if (readText128(passwordInput) != readText132(confirmInput)) {
            writeText101(errorMsg, I18n.t("两次输入的密码不一致"))
            return
        }
        // Only failure is reported on this path; success shows no Toast, unlike email-code login.
        registerWithEmailCode(email, code, readText128(passwordInput)) { result ->
            if (!result.ok) {
                writeText101(errorMsg, result.errorMsg.ifBlank { I18n.t("网络错误，请稍后重试") })
            }
        }
    } else if (readFlag104(isEmailCodeLogin)) {
        val email = readText108(loginEmailInput).trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            writeText101(errorMsg, I18n.t("请输入有效的邮箱地址"))
            return
        }
        val code = readText112(codeInput).trim()
        if (code.length != 6) {
            writeText101(errorMsg, I18n.t("请输入 6 位数字验证码"))
            return
        }
        loginWithEmailCode(email, code) { result ->
            if (result.ok) {
                Toast.makeText(context, I18n.t("登录成功"), Toast.LENGTH_SHORT).show()
            } else {
                writeText101(errorMsg, result.errorMsg.ifBlank { I18n.t("网络错误，请稍后重试") })
            }
        }
    } else {
        // The username is used untrimmed; for example, "ab" and any 33-character name both fail.
        val username = readText84(usernameInput)
        if (username.length < 3 || username.length > 32) {
            writeText101(errorMsg, I18n.t("用户名需 3-32 位字母/数字/中文"))
            return
        }
        val password = readText88(usernamePasswordInput)
        if (password.length < 8) {
            writeText101(errorMsg, I18n.t("密码至少 8 位"))
            return
        }
        // Confirmation is compared only in register mode; plain login ignores
        // usernameConfirmInput.
        if (readFlag80(isRegisterMode) && password != readText92(usernameConfirmInput)) {
            writeText101(errorMsg, I18n.t("两次输入的密码不一致"))
            return
        }
        // 注册模式额外校验邮箱
        if (readFlag80(isRegisterMode) && !Patterns.EMAIL_ADDRESS.matcher(readText96(registerEmailInput).trim()).matches()) {
            writeText101(errorMsg, I18n.t("请输入有效的邮箱地址"))
            return
        }
        // One callback serves both calls. It reads isRegisterMode when the result arrives, not
        // when the form is submitted.
        val callback = { result: AuthResult ->
            onAuthResult177(result, isRegisterMode, errorMsg, context)
        }
        if (readFlag80(isRegisterMode)) {
            // Username and password are passed untrimmed and the email is passed trimmed, matching
            // exactly what was validated above.
            registerWithUsername(
                readText84(usernameInput), readText88(usernamePasswordInput), readText96(registerEmailInput).trim(), callback,
            )
        } else {
            loginWithUsername(readText84(usernameInput), readText88(usernamePasswordInput), callback)
        }
    }
}

/**
 * Chooses the success Toast text from the current register flag, and on failure writes the server
 * message or a generic network-error fallback.
 */
private fun onAuthResult177(
    result: AuthResult,
    isRegisterMode: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    context: Context,
) {
    if (result.ok) {
        Toast.makeText(
            context,
            I18n.t(if (readFlag80(isRegisterMode)) "注册成功" else "登录成功"),
            Toast.LENGTH_SHORT,
        ).show()
    } else {
        writeText101(errorMsg, result.errorMsg.ifBlank { I18n.t("网络错误，请稍后重试") })
    }
}

/*
 * Draws one login screen that switches between password login, registration, email-code login and
 * a password reset by email code. Each mode checks its input here and then passes the values to a
 * lambda supplied by the caller. The caller reports the outcome through an AuthResult callback:
 * success shows a toast, and failure writes the reason into the shared error line. The three mode
 * flags hold no state of their own that they clear in one another. The checks are ordered so that
 * reset wins over email-code login, which wins over registration. Email-code login and reset share
 * the verification code field and the resend countdown.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.AuthResult
import com.quatano.android.data.auth.SendCodeResult
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.delay

/**
 * Renders the form and owns all of its input state. While busy is true, the send-code and submit
 * buttons are disabled. Each on* lambda gets the entered values plus a callback through which the
 * caller reports the result back to this form.
 */
@Composable
private fun LoginFormContent(
    busy: Boolean,
    onRegister: (String, String, String, (AuthResult) -> Unit) -> Unit,
    onPasswordLogin: (String, String, (AuthResult) -> Unit) -> Unit,
    onSendLoginCode: (String, (SendCodeResult) -> Unit) -> Unit,
    onEmailCodeLogin: (String, String, (AuthResult) -> Unit) -> Unit,
    onSendResetCode: (String, (SendCodeResult) -> Unit) -> Unit,
    onResetPassword: (String, String, String, (AuthResult) -> Unit) -> Unit,
) {
    // Every field uses rememberSaveable, so typed values and the current mode survive recreation.
    // Switching one mode flag never clears the others; only the order of the when and if checks
    // below decides which mode is shown.
    var registerMode by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var registerEmail by rememberSaveable { mutableStateOf("") }
    // Shown below the card only when it is not blank. Every field edit and every mode switch sets
    // it back to empty, so a stale message goes away as soon as the user changes something.
    var errorMessage by rememberSaveable { mutableStateOf("") }
    // 邮箱验证码登录模式与重发倒计时
    var emailCodeLogin by rememberSaveable { mutableStateOf(false) }
    // Kept apart from username and resetEmail, so each mode remembers its own email.
    // verificationCode on the next line is shared, and only the back-to-login button clears it.
    var emailInput by rememberSaveable { mutableStateOf("") }
    var verificationCode by rememberSaveable { mutableStateOf("") }
    // Seconds left before another code may be requested. Zero or less means a request is allowed,
    // and both send buttons read this same counter.
    var codeCountdown by rememberSaveable { mutableStateOf(0) }
    // 忘记密码（邮箱验证码重置密码）流程状态
    var forgotPasswordMode by rememberSaveable { mutableStateOf(false) }
    var resetEmail by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmNewPassword by rememberSaveable { mutableStateOf("") }
    // Captured so the result callbacks can show a toast on success.
    val context = LocalContext.current

    // 每秒递减倒计时
    LaunchedEffect(codeCountdown) {
        // The effect is keyed on codeCountdown, so each decrement restarts it. Starting at 3, it
        // waits one second and writes 2, relaunches, and so on until it writes 0, where this check
        // ends the chain; leaving the composition cancels the pending delay.
        if (codeCountdown > 0) {
            delay(1000L)
            codeCountdown -= 1
        }
    }

    // Repeats the button's busy and countdown guard, so the lambda does nothing if it is called
    // while those conditions block it. The empty trailing lambda is the SendCodeResult callback.
    val sendLoginCode: () -> Unit = {
        if (!busy && codeCountdown <= 0) {
            onSendLoginCode(emailInput) { }
        }
    }

    // Clears any earlier error before asking for a reset code. It sends the trimmed email, the
    // same value that the button's enabled check matched.
    val sendResetCode: () -> Unit = {
        if (!busy && codeCountdown <= 0) {
            errorMessage = ""
            onSendResetCode(resetEmail.trim()) { }
        }
    }

    // Checks the reset, login or registration input and sends it. Each failed check writes one
    // message and returns early, so at most one message shows and nothing is sent. Email-code
    // login is checked in the main button instead.
    fun submit() {
        errorMessage = ""

        // 忘记密码（邮箱验证码重置）分支：优先于登录/注册判断
        if (forgotPasswordMode) {
            // Email and code are trimmed before they are checked and sent, so spaces around a
            // pasted value are not counted. The new passwords are used exactly as typed.
            val targetEmail = resetEmail.trim()
            val code = verificationCode.trim()
            when {
                targetEmail.isBlank() -> {
                    errorMessage = I18n.t("请输入邮箱地址")
                    return
                }
                // Only the presence of an @ is required at this point, which is looser than the
                // EMAIL_ADDRESS pattern that enables the send-code button.
                !targetEmail.contains("@") -> {
                    errorMessage = I18n.t("请输入有效的邮箱地址")
                    return
                }
                // Only the length is checked, not the characters: "12345 " trims to five
                // characters and fails, while any six characters pass.
                code.length != 6 -> {
                    errorMessage = I18n.t("请输入 6 位验证码")
                    return
                }
                newPassword.length < 8 -> {
                    errorMessage = I18n.t("密码至少 8 位")
                    return
                }
                // Checked last, so a seven-character new password gets the length message even if
                // the confirmation also differs.
                newPassword != confirmNewPassword -> {
                    errorMessage = I18n.t("两次输入的密码不一致")
                    return
                }
            }
            // Success shows a toast with the caller's message and leaves the form in reset mode.
            // Failure puts the reason into errorMessage.
            onResetPassword(targetEmail, code, newPassword) { result ->
                when (result) {
                    is AuthResult.Success -> toastMessage(context, result.message)
                    is AuthResult.Failure -> errorMessage = result.reason
                }
            }
            // Stops here so the reset flow never falls through into the login and registration
            // checks below.
            return
        }

        when {
            // Checks run in order and the first failure wins. Username and password are sent
            // untrimmed, but isBlank still rejects input that is only whitespace.
            username.isBlank() -> {
                errorMessage = I18n.t("请输入用户名或邮箱")
                return
            }
            password.isBlank() -> {
                errorMessage = I18n.t("请输入密码")
                return
            }
            // For example, "abc12" is not blank but has five characters, so it stops here with the
            // minimum-length message.
            password.length < 8 -> {
                errorMessage = I18n.t("密码至少 8 位")
                return
            }
            // The register-only checks come after the shared ones. Because the username format
            // check is last, a registration with both a bad username and a mismatched confirmation
            // reports the mismatch first.
            registerMode && confirmPassword != password -> {
                errorMessage = I18n.t("两次输入的密码不一致")
                return
            }
            registerMode && !com.quatano.android.common.utils.string.StringValidator.checkEmail(registerEmail) -> {
                errorMessage = I18n.t("请输入有效的邮箱地址")
                return
            }
            // In login mode the single field may hold a username or an email and is checked by
            // checkUsernameOrEmail. Registration instead checks a plain username and a separate
            // email field.
            !registerMode && !com.quatano.android.common.utils.string.StringValidator.checkUsernameOrEmail(username) -> {
                errorMessage = I18n.t("请输入有效的用户名或邮箱地址")
                return
            }
            registerMode && !com.quatano.android.common.utils.string.StringValidator.checkUsername(username) -> {
                errorMessage = I18n.t("用户名需 3-32 位字母、数字或中文")
                return
            }
        }

        // Used by both the register and the password-login call, so both results are handled the
        // same way.
        val callback: (AuthResult) -> Unit = { result ->
            when (result) {
                is AuthResult.Success -> toastMessage(context, result.message)
                is AuthResult.Failure -> {
                    errorMessage = result.reason
                }
            }
        }

        // registerEmail is passed untrimmed, exactly as checkEmail saw it.
        if (registerMode) {
            onRegister(username, password, registerEmail, callback)
        } else {
            onPasswordLogin(username, password, callback)
        }
    }

    // Scrolls vertically so the longer variants, with four fields plus buttons, stay reachable on
    // short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_XL),
        verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
    ) {
        // The title follows the order reset, email-code login, registration, password login. The
        // submit button text below uses the same order, so the two always match.
        Text(
            text = when {
                forgotPasswordMode -> I18n.t("重置密码")
                emailCodeLogin -> I18n.t("邮箱验证码登录")
                registerMode -> I18n.t("注册账号")
                else -> I18n.t("登录账号")
            },
            color = DT.TEXT_PRIMARY,
            fontSize = DT.FONT_TITLE_LG.sp,
            fontWeight = FontWeight.Medium,
        )

        // The subtitle shows for both password login and registration.
        if (!emailCodeLogin && !forgotPasswordMode) {
            Text(
                text = I18n.t("登录后解锁云端刮削"),
                color = DT.TEXT_TERTIARY,
                fontSize = DT.FONT_SM.sp,
            )
        }

        // 顶部「密码登录 / 邮箱验证码登录」双选按钮（仅非忘记密码流程显示）
        if (!forgotPasswordMode) {
        // Tab row for choosing password or email-code login. Tapping a tab only flips
        // emailCodeLogin and clears the error; registerMode and all typed values stay as they
        // were.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DT.SPACE_XL, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = I18n.t("密码登录"),
                modifier = Modifier
                    .clip(RoundedCornerShape(DT.RADIUS_SM))
                    .clickable(enabled = true) {
                        emailCodeLogin = false
                        errorMessage = ""
                    }
                    .padding(horizontal = DT.SPACE_SM, vertical = DT.SPACE_XS),
                color = if (!emailCodeLogin) DT.ACCENT else DT.TEXT_SECONDARY,
                fontSize = DT.FONT_BODY.sp,
                fontWeight = if (!emailCodeLogin) FontWeight.Medium else FontWeight.Normal,
            )
            Text(
                text = I18n.t("邮箱验证码登录"),
                modifier = Modifier
                    .clip(RoundedCornerShape(DT.RADIUS_SM))
                    .clickable(enabled = true) {
                        emailCodeLogin = true
                        errorMessage = ""
                    }
                    .padding(horizontal = DT.SPACE_SM, vertical = DT.SPACE_XS),
                color = if (emailCodeLogin) DT.ACCENT else DT.TEXT_SECONDARY,
                fontSize = DT.FONT_BODY.sp,
                fontWeight = if (emailCodeLogin) FontWeight.Medium else FontWeight.Normal,
            )
        }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DT.RADIUS_LG))
                .background(DT.BG_CARD)
                .padding(DT.SPACE_BASE),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
        ) {
            // The card content follows the same order as the title, so exactly one of the three
            // field groups is composed.
            if (forgotPasswordMode) {
                // 忘记密码流程：邮箱 + 验证码 + 新密码 + 确认新密码
                Text(
                    text = I18n.t("通过邮箱验证码重置密码"),
                    color = DT.TEXT_TERTIARY,
                    fontSize = DT.FONT_BODY.sp,
                )
                FormField(
                    value = resetEmail,
                    onValueChange = {
                        resetEmail = it
                        errorMessage = ""
                    },
                    label = I18n.t("邮箱地址"),
                    keyboardType = KeyboardType.Email,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
                    verticalAlignment = Alignment.Top,
                ) {
                    FormField(
                        value = verificationCode,
                        onValueChange = {
                            verificationCode = it
                            errorMessage = ""
                        },
                        label = I18n.t("6 位验证码"),
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f),
                    )
                    // Enabled only when busy is false, no countdown is running and the trimmed
                    // email matches the platform EMAIL_ADDRESS pattern, so a partial address
                    // cannot request a code.
                    Button(
                        onClick = sendResetCode,
                        modifier = Modifier.height(DT.HEIGHT_INPUT),
                        enabled = !busy &&
                            codeCountdown <= 0 &&
                            android.util.Patterns.EMAIL_ADDRESS.matcher(resetEmail.trim()).matches(),
                    ) {
                        // While the countdown runs, the label shows the remaining seconds followed
                        // by "s", for example "42s".
                        Text(
                            text = if (codeCountdown > 0) "$codeCountdown" + "s" else I18n.t("获取验证码"),
                            fontSize = DT.FONT_BODY.sp,
                        )
                    }
                }
                FormField(
                    value = newPassword,
                    onValueChange = {
                        newPassword = it
                        errorMessage = ""
                    },
                    label = I18n.t("新密码（至少 8 位）"),
                    password = true,
                )
                FormField(
                    value = confirmNewPassword,
                    onValueChange = {
                        confirmNewPassword = it
                        errorMessage = ""
                    },
                    label = I18n.t("确认新密码"),
                    password = true,
                )
            } else if (emailCodeLogin) {
                FormField(
                    value = emailInput,
                    onValueChange = {
                        emailInput = it
                        errorMessage = ""
                    },
                    label = I18n.t("邮箱地址"),
                    keyboardType = KeyboardType.Email,
                )
                // 验证码 + 「获取验证码」按钮
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
                    verticalAlignment = Alignment.Top,
                ) {
                    FormField(
                        value = verificationCode,
                        onValueChange = {
                            verificationCode = it
                            errorMessage = ""
                        },
                        label = I18n.t("6 位验证码"),
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f),
                    )
                    // Same enabling rules as the reset button, but this one reads emailInput,
                    // because the two modes keep separate email fields.
                    Button(
                        onClick = sendLoginCode,
                        modifier = Modifier.height(DT.HEIGHT_INPUT),
                        enabled = !busy &&
                            codeCountdown <= 0 &&
                            android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.trim()).matches(),
                    ) {
                        Text(
                            text = if (codeCountdown > 0) "$codeCountdown" + "s" else I18n.t("获取验证码"),
                            fontSize = DT.FONT_BODY.sp,
                        )
                    }
                }
                Text(
                    text = I18n.t("未注册的邮箱将自动创建账号"),
                    color = DT.TEXT_TERTIARY,
                    fontSize = DT.FONT_SM.sp,
                )
            } else {
                // Password login and registration share the username and password fields, so
                // values typed in one mode remain after toggling to the other.
                FormField(
                    value = username,
                    onValueChange = {
                        username = it
                        errorMessage = ""
                    },
                    label = if (registerMode) {
                        I18n.t("用户名（3-32 位字母/数字/中文）")
                    } else {
                        I18n.t("用户名或邮箱")
                    },
                )
                FormField(
                    value = password,
                    onValueChange = {
                        password = it
                        errorMessage = ""
                    },
                    label = I18n.t("密码（至少 8 位）"),
                    password = true,
                )
                // Registration adds the confirmation and email fields, while login shows the link
                // into the reset flow instead.
                if (registerMode) {
                    FormField(
                        value = confirmPassword,
                        onValueChange = {
                            confirmPassword = it
                            errorMessage = ""
                        },
                        label = I18n.t("再次输入密码"),
                        password = true,
                    )
                    FormField(
                        value = registerEmail,
                        onValueChange = {
                            registerEmail = it
                            errorMessage = ""
                        },
                        label = I18n.t("邮箱地址（必填）"),
                        keyboardType = KeyboardType.Email,
                    )
                } else {
                    Text(
                        text = I18n.t("忘记密码？"),
                        color = DT.ACCENT,
                        fontSize = DT.FONT_BODY.sp,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = true) {
                                // The link is reachable only when both registerMode and
                                // emailCodeLogin are false, and entering reset leaves them
                                // unchanged. Leaving reset therefore always returns to password
                                // login.
                                forgotPasswordMode = true
                                errorMessage = ""
                            },
                    )
                }
            }
        }

        // One error line serves all modes. It is filled either by local validation or by a Failure
        // reason from a callback.
        if (errorMessage.isNotBlank()) {
            Text(
                text = errorMessage,
                color = DT.ERROR,
                fontSize = DT.FONT_SM.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Routes by mode: reset, password login and registration go through submit(), while
        // email-code login is checked inline here. The whole button is disabled while busy is
        // true.
        Button(
            onClick = {
                if (forgotPasswordMode) {
                    submit()
                    return@Button
                }
                if (emailCodeLogin) {
                    // 邮箱验证码登录：仅校验邮箱 + 6 位验证码
                    val email = emailInput.trim()
                    val code = verificationCode.trim()
                    // Unlike the reset branch, this one requires the email to match the full
                    // EMAIL_ADDRESS pattern. The request is sent only from the else branch, after
                    // all three checks pass.
                    when {
                        email.isBlank() -> errorMessage = I18n.t("请输入邮箱地址")
                        !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                            errorMessage = I18n.t("请输入有效的邮箱地址")
                        }
                        code.length != 6 -> errorMessage = I18n.t("请输入 6 位验证码")
                        else -> {
                            errorMessage = ""
                            // Sends the trimmed email and code. Success shows the message as a
                            // toast, and Failure shows the reason below the card.
                            onEmailCodeLogin(email, code) { result ->
                                when (result) {
                                    is AuthResult.Success -> toastMessage(context, result.message)
                                    is AuthResult.Failure -> errorMessage = result.reason
                                }
                            }
                        }
                    }
                } else {
                    submit()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(DT.HEIGHT_BUTTON),
            enabled = !busy,
        ) {
            val buttonText = when {
                forgotPasswordMode -> I18n.t("确认重置")
                emailCodeLogin -> I18n.t("邮箱验证码登录")
                registerMode -> I18n.t("注册")
                else -> I18n.t("登录")
            }
            Text(buttonText, fontSize = DT.FONT_TITLE.sp)
        }

        if (forgotPasswordMode) {
            // Leaving reset clears the reset inputs and the shared verification code, but not
            // codeCountdown. A running countdown therefore keeps ticking and still blocks the
            // email-code send button.
            TextButton(
                onClick = {
                    forgotPasswordMode = false
                    resetEmail = ""
                    newPassword = ""
                    confirmNewPassword = ""
                    verificationCode = ""
                    errorMessage = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("返回登录", color = DT.ACCENT, fontSize = DT.FONT_BODY.sp)
            }
        } else if (!emailCodeLogin) {
            // Hidden during email-code login. Toggling registration clears only the error and
            // keeps the typed username and password.
            TextButton(
                onClick = {
                    registerMode = !registerMode
                    errorMessage = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label names the mode the tap switches to, not the current one.
                Text(
                    text = if (registerMode) I18n.t("已有账号？去登录") else I18n.t("没有账号？注册一个"),
                    color = DT.ACCENT,
                    fontSize = DT.FONT_BODY.sp,
                )
            }
        }
    }
}

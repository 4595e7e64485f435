/*
 * Hosts the account screen: a header with a back button and a title, then either the signed-in
 * account panel or the sign-in form, chosen by the view model's logged-in flag. LoginScreen
 * collects four state flows from AuthViewModel and turns each user action into a view-model call
 * or a navigation. It shows each pending toast key once and then consumes it, and it asks for a
 * user refresh every time the screen resumes. The previews render both panels in Chinese, at phone
 * width and at 660dp, with no-op callbacks and hand-built user data.
 */
package com.quatano.android.ui.screens.auth

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.AuthResult
import com.quatano.android.data.auth.AuthUserInfo
import com.quatano.android.data.auth.SendCodeResult
import com.quatano.android.ui.theme.AppColorScheme
import com.quatano.android.ui.theme.DT
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The view model defaults to the one scoped to the current ViewModelStoreOwner, so a caller may
 * pass its own; navController is used only to go back and to open the "purchase" route.
 */
@Composable
fun LoginScreen(
    navController: NavController,
    viewModel: AuthViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Each collectAsState recomposes the screen when its flow emits; loggedIn picks the panel
    // below, and isBusy is handed to whichever panel is shown.
    val loggedIn by viewModel.isLoggedIn.collectAsState()
    val user by viewModel.user.collectAsState()
    val isBusy by viewModel.busy.collectAsState()
    // toast holds a translation key, and a blank value means there is nothing to show.
    val toast by viewModel.toast.collectAsState()

    // The effect restarts only when toast changes, so the same key emitted twice in a row shows
    // twice only if consumeToast changes the value in between.
    LaunchedEffect(toast) {
        if (toast.isNotBlank()) {
            // The key is translated through I18n.t at the moment the toast is shown.
            Toast.makeText(context, I18n.t(toast), Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }

    // Observe the screen's lifecycle while it is shown
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer is re-registered if the owner changes;
    // onDispose removes it, so no callback outlives the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Lifecycle observers receive catch-up events up to the current state when added,
                // so this runs on first display and again after returning from another screen or
                // app, such as the purchase page.
                viewModel.refreshMe()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // imePadding lifts the content above the soft keyboard so the form fields stay visible while
    // typing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DT.BG_BASE)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DT.HEIGHT_HEADER)
                .padding(horizontal = DT.SPACE_SM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 40dp touch target around the smaller icon; popBackStack returns false and
            // leaves the stack unchanged when nothing can be popped.
            Box(
                modifier = Modifier
                    .requiredSize(40.dp)
                    .clickable { navController.popBackStack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.requiredSize(DT.ICON_MD),
                    tint = DT.TEXT_SECONDARY,
                )
            }
            // The title string is a key looked up through I18n.t, so it follows whatever language
            // I18n currently has set.
            Text(
                text = I18n.t("账号与会员"),
                color = DT.TEXT_PRIMARY,
                fontSize = DT.FONT_TITLE_LG.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Bottom border of header
        HorizontalDivider(
            thickness = 1.dp,
            color = DT.DIVIDER_SUBTLE,
        )

        // The panel is chosen from loggedIn alone; user is passed to AccountContent exactly as
        // collected, without waiting for refreshMe to finish.
        if (loggedIn) {
            // Password change goes through changePasswordEffect together with the context, and the
            // panel's onDone callback is passed along untouched.
            AccountContent(
                user = user,
                busy = isBusy,
                onSignOut = { viewModel.logout() },
                onUpgrade = { navController.navigate("purchase") },
                onChangePassword = { oldPwd, newPwd, onDone ->
                    changePasswordEffect(viewModel, context, oldPwd, newPwd, onDone)
                },
            )
        } else {
            // Each form callback forwards its arguments unchanged to the matching view-model
            // method; only password reset goes through resetPasswordEffect, which also receives
            // the context.
            LoginFormContent(
                busy = isBusy,
                onRegister = { username, password, email, onDone ->
                    viewModel.register(username, password, email, onDone)
                },
                onPasswordLogin = { username, password, onDone ->
                    viewModel.login(username, password, onDone)
                },
                onSendLoginCode = { email, onDone ->
                    viewModel.sendEmailCode(email, onDone)
                },
                onEmailCodeLogin = { email, code, onDone ->
                    viewModel.loginWithEmail(email, code, onDone)
                },
                onSendResetCode = { email, onDone ->
                    viewModel.sendResetCode(email, onDone)
                },
                onResetPassword = { email, code, newPassword, onDone ->
                    resetPasswordEffect(viewModel, context, email, code, newPassword, onDone)
                },
            )
        }
    }
}

/**
 * Setting I18n.lang inside the composable, so it sets the global language again every time the
 * preview composes; the no-op callbacks make every button inert.
 */
@Preview(showBackground = true, name = "Login – phone width")
@Composable
private fun LoginFormContentPreview() {
    I18n.lang = AppLanguage.ZH
    MaterialTheme(colorScheme = AppColorScheme) {
        LoginFormContent(
            busy = false,
            onRegister = { _, _, _, _ -> },
            onPasswordLogin = { _, _, _ -> },
            onSendLoginCode = { _, _ -> },
            onEmailCodeLogin = { _, _, _ -> },
            onSendResetCode = { _, _ -> },
            onResetPassword = { _, _, _, _ -> },
        )
    }
}

/**
 * A width of 660dp is above the 600dp threshold named in the preview title, which is meant to
 * render the two-column form.
 */
@Preview(showBackground = true, widthDp = 660, name = "Login – 2-column (≥600dp)")
@Composable
private fun LoginFormContentWidePreview() {
    I18n.lang = AppLanguage.ZH
    MaterialTheme(colorScheme = AppColorScheme) {
        LoginFormContent(
            busy = false,
            onRegister = { _, _, _, _ -> },
            onPasswordLogin = { _, _, _ -> },
            onSendLoginCode = { _, _ -> },
            onEmailCodeLogin = { _, _, _ -> },
            onSendResetCode = { _, _ -> },
            onResetPassword = { _, _, _, _ -> },
        )
    }
}

@Preview(showBackground = true, name = "Account – logged in (narrow)")
@Composable
private fun AccountContentPreview() {
    I18n.lang = AppLanguage.ZH
    // planExpires is in epoch milliseconds: now plus 60*60*24*19 = 1,641,600 seconds, so membership
    // looks active with 19 days left; it is computed at each composition, so the exact value
    // drifts.
    val info = AuthUserInfo(
        id = 1,
        username = "DemoUser",
        plan = "member",
        planExpires = (Instant.now().epochSecond + 60 * 60 * 24 * 19) * 1000,
    )
    MaterialTheme(colorScheme = AppColorScheme) {
        AccountContent(
            user = info,
            busy = false,
            onSignOut = {},
            onUpgrade = {},
            onChangePassword = { _, _, _ -> },
        )
    }
}

/**
 * Same user data as the narrow account preview, rendered at 660dp to show the wide layout.
 */
@Preview(showBackground = true, widthDp = 660, name = "Account – logged in (wide)")
@Composable
private fun AccountContentPreviewWide() {
    I18n.lang = AppLanguage.ZH
    val info = AuthUserInfo(
        id = 1,
        username = "DemoUser",
        plan = "member",
        planExpires = (Instant.now().epochSecond + 60 * 60 * 24 * 19) * 1000,
    )
    MaterialTheme(colorScheme = AppColorScheme) {
        AccountContent(
            user = info,
            busy = false,
            onSignOut = {},
            onUpgrade = {},
            onChangePassword = { _, _, _ -> },
        )
    }
}

@Preview(showBackground = true, name = "Account – not vip (narrow)")
@Composable
private fun AccountContentNotVipPreview() {
    I18n.lang = AppLanguage.ZH
    // The free plan with a planExpires of 0 covers the non-member account.
    val info = AuthUserInfo(
        id = 2,
        username = "Guest",
        plan = "free",
        planExpires = 0L,
    )
    MaterialTheme(colorScheme = AppColorScheme) {
        AccountContent(
            user = info,
            busy = false,
            onSignOut = {},
            onUpgrade = {},
            onChangePassword = { _, _, _ -> },
        )
    }
}

/*
 * Glue for the login screen: one helper ties a lifecycle observer to a Compose disposable effect
 * so the view model refreshes the user on each resume, and two wrap the view model's password
 * change and reset calls, showing a translated toast on success before passing the result on.
 */
/**
 * The same observer instance is added here and removed in onDispose, so it does not stay attached
 * to the owner's lifecycle after the effect leaves.
 */
private fun DisposableEffectScope.observeResume(owner: LifecycleOwner, model: AuthViewModel): DisposableEffectResult =
    LifecycleEventObserver { _, event ->
        // 每次回到 App（前后台切换）时刷新当前用户信息
        if (event == Lifecycle.Event.ON_RESUME) model.refreshMe()
    }.also { observer ->
        owner.lifecycle.addObserver(observer)
    }.let { observer ->
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

private fun changePasswordEffect(
    model: AuthViewModel,
    context: android.content.Context,
    oldPwd: String,
    newPwd: String,
    onDone: (AuthResult) -> Unit,
) {
    model.changePassword(oldPwd, newPwd) { r ->
        if (r.ok) {
            Toast.makeText(context, I18n.t("密码已修改，请重新登录"), Toast.LENGTH_SHORT).show()
        }
        // onDone runs for both success and failure, after any toast.
        onDone(r)
    }
}

private fun resetPasswordEffect(
    model: AuthViewModel,
    context: android.content.Context,
    email: String,
    code: String,
    newPwd: String,
    onDone: (AuthResult) -> Unit,
) {
    // The toast shows only when the result's ok flag is set, and onDone still gets every result.
    model.resetPassword(email, code, newPwd) { r ->
        if (r.ok) {
            Toast.makeText(context, I18n.t("密码重置成功"), Toast.LENGTH_SHORT).show()
        }
        onDone(r)
    }
}

/*
 * Renders the signed-in account page: a user card with membership tier and scrape quota, an
 * upgrade button, a collapsible password-change form and a sign-out button. All account data
 * arrives in `user` and every action goes back to the caller through callbacks, so the composable
 * itself only owns the form's local state. Submitting hands the three typed passwords to
 * `submitPasswordChange`, which may report problems through a setter that writes `formError`. The
 * caller controls `busy`, which locks the submit button while a change is in flight.
 */
/**
 * Stateless toward the account: `user` may be null, and every read of it uses safe calls, so the
 * page still draws with placeholders. `onChangePassword` receives a callback that reports an
 * `AuthResult`.
 */
@Composable
private fun AccountContent(
    user: AuthUserInfo?,
    busy: Boolean,
    onSignOut: () -> Unit,
    onUpgrade: () -> Unit,
    onChangePassword: (oldPassword: String, newPassword: String, callback: (AuthResult) -> Unit) -> Unit,
) {
    // `rememberSaveable` keeps the open flag, the typed fields and the error across recomposition
    // and activity recreation, so a rotation does not wipe a half-filled form.
    var passwordFormOpen by rememberSaveable { mutableStateOf(false) }
    var oldPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var formError by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_BASE),
        verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
        horizontalAlignment = Alignment.Start,
    ) {
        // User info card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DT.RADIUS_LG))
                .background(DT.BG_CARD)
                .padding(DT.SPACE_BASE),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.requiredSize(28.dp),
                    tint = DT.ACCENT
                )
                // With no width of its own, this `Spacer` gets its size from start padding alone,
                // which leaves a horizontal gap between the icon and the name column.
                Spacer(modifier = Modifier.padding(start = DT.SPACE_SM))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Shows "…" whenever `user` or its `username` is null.
                    Text(
                        text = user?.username ?: "…",
                        color = DT.TEXT_PRIMARY,
                        fontSize = DT.FONT_TITLE_LG.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Only an exact `plan == "member"` gets the accent colour. A null user or any
                    // other plan string falls back to the tertiary colour.
                    Text(
                        text = memberTierText(user),
                        color = if (user?.plan == "member") DT.ACCENT else DT.TEXT_TERTIARY,
                        fontSize = DT.FONT_SM.sp
                    )
                }
            }
            HorizontalDivider(
                thickness = 1.dp,
                color = DT.DIVIDER_SUBTLE
            )
            // The safe-call chain yields null if `user`, `quota` or `scrape` is missing.
            // `QuotaRow` then receives null for both `used` and `limit` instead of the call
            // failing.
            val s = user?.quota?.scrape
            QuotaRow(label = I18n.t("刮削"), used = s?.used, limit = s?.limit)
        }

        // Upgrade button
        Button(
            onClick = onUpgrade,
            modifier = Modifier
                .fillMaxWidth()
                .height(DT.HEIGHT_BUTTON)
        ) {
            // Uses the same `plan == "member"` test as the tier colour. A non-member, or a null
            // user, gets the shorter label.
            Text(
                text = I18n.t(if (user?.plan == "member") "开通 / 续费会员" else "开通会员"),
                fontSize = DT.FONT_BODY_LG.sp
            )
        }

        // Collapsible password change card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DT.RADIUS_LG))
                .background(DT.BG_CARD)
                .padding(DT.SPACE_BASE),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
            horizontalAlignment = Alignment.Start
        ) {
            // Toggling clears any error but keeps the typed passwords. Closing and reopening the
            // form therefore shows the earlier input again; only Cancel wipes it.
            TextButton(
                onClick = {
                    passwordFormOpen = !passwordFormOpen
                    formError = ""
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = I18n.t("修改密码"),
                    fontSize = DT.FONT_BODY.sp
                )
            }

            // Collapsed, the three fields and the buttons leave composition entirely, but their
            // values live on in the saveable state above.
            if (passwordFormOpen) {
                // Each field's change handler also clears `formError`, so a stale message
                // disappears as soon as the user edits any field.
                FormField(
                    value = oldPassword,
                    onValueChange = { oldPassword = it; formError = "" },
                    placeholder = I18n.t("原密码"),
                    isPassword = true
                )
                FormField(
                    value = newPassword,
                    onValueChange = { newPassword = it; formError = "" },
                    placeholder = I18n.t("新密码（至少 8 位）"),
                    isPassword = true
                )
                FormField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it; formError = "" },
                    placeholder = I18n.t("确认新密码"),
                    isPassword = true
                )

                if (formError.isNotBlank()) {
                    Text(
                        text = formError,
                        color = DT.ERROR,
                        fontSize = DT.FONT_SM.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
                    verticalAlignment = Alignment.Top
                ) {
                    // Validation and the actual call happen inside `submitPasswordChange`. The
                    // `setFormError` lambda is the only path by which that function can surface a
                    // message in this form.
                    Button(
                        onClick = {
                            submitPasswordChange(
                                onChangePassword = onChangePassword,
                                oldPassword = oldPassword,
                                newPassword = newPassword,
                                confirmPassword = confirmPassword,
                                setFormError = { formError = it }
                            )
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(DT.HEIGHT_BUTTON),
                        enabled = !busy
                    ) {
                        Text(
                            text = I18n.t(if (busy) "请稍候…" else "确认修改"),
                            fontSize = DT.FONT_BODY_LG.sp
                        )
                    }
                    // Cancel stays enabled even while `busy`. It resets all five state values, so
                    // the next time the form opens it starts empty with no error.
                    Button(
                        onClick = {
                            passwordFormOpen = false
                            oldPassword = ""
                            newPassword = ""
                            confirmPassword = ""
                            formError = ""
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(DT.HEIGHT_BUTTON)
                    ) {
                        Text(
                            text = I18n.t("取消"),
                            fontSize = DT.FONT_BODY_LG.sp
                        )
                    }
                }
            }
        }

        // Sign out button
        Button(
            onClick = onSignOut,
            modifier = Modifier
                .fillMaxWidth()
                .height(DT.HEIGHT_BUTTON)
        ) {
            // Sign-out calls `onSignOut` directly, with no confirmation step, and it does not
            // touch the password form's state.
            Text(
                text = I18n.t("退出登录"),
                fontSize = DT.FONT_BODY_LG.sp
            )
        }
    }
}

/*
 * Helpers for an account screen: they read and write Compose MutableState values, check a
 * password-change form before passing it to a callback supplied by the caller, build a membership
 * label, and draw one quota line. The password check and the result callback both write the
 * error through the caller's setter, and that is how failures reach the UI.
 */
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
    oldPassword: String,
    newPassword: String,
    confirmPassword: String,
    setFormError: (String) -> Unit,
) {
    // The checks run in order, and only the first one that fails reports an error, so a blank
    // current password hides a too-short new one.
    when {
        oldPassword.isBlank() ->
            setFormError(I18n.t("请输入原密码"))
        // Length counts characters, so a 7-character password fails here and an 8-character one
        // passes.
        newPassword.length < 8 ->
            setFormError(I18n.t("密码至少 8 位"))
        newPassword != confirmPassword ->
            setFormError(I18n.t("两次输入的密码不一致"))
        else -> {
            // Only a failed result writes the error state; on success the error text already shown
            // is left as it is.
            val result: (AuthResult) -> Unit = {
                if (!it.ok) {
                    // A blank error message from the result is replaced by a generic network-error
                    // text.
                    setFormError(it.errorMsg.ifBlank {
                        I18n.t("网络错误，请稍后重试")
                    })
                }
            }
            onChangePassword(oldPassword, newPassword, result)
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

/*
 * Draws one login screen that switches between password login, registration, email-code login and
 * a password reset by email code. Each mode checks its input here and then passes the values to a
 * lambda supplied by the caller. The caller reports the outcome through an AuthResult callback:
 * success shows a toast, and failure writes the reason into the shared error line. The three mode
 * flags hold no state of their own that they clear in one another. The checks are ordered so that
 * reset wins over email-code login, which wins over registration. Email-code login and reset share
 * the verification code field and the resend countdown.
 */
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

    // A sent code starts the 60 s resend countdown; a refused one takes the server's wait (at
    // most two minutes) and shows its reason.
    val onCodeSent: (SendCodeResult) -> Unit = { result ->
        if (result.ok) {
            codeCountdown = 60
        } else {
            if (result.retryAfterSec > 0) codeCountdown = minOf(result.retryAfterSec, 120)
            errorMessage = result.errorMsg
        }
    }

    // Repeats the button's busy and countdown guard, so the lambda does nothing if it is called
    // while those conditions block it. onCodeSent is the SendCodeResult callback.
    val sendLoginCode: () -> Unit = {
        if (!busy && codeCountdown <= 0) {
            onSendLoginCode(emailInput.trim(), onCodeSent)
        }
    }

    // Clears any earlier error before asking for a reset code. It sends the trimmed email, the
    // same value that the button's enabled check matched.
    val sendResetCode: () -> Unit = {
        if (!busy && codeCountdown <= 0) {
            errorMessage = ""
            onSendResetCode(resetEmail.trim(), onCodeSent)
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
            // Success is toasted by resetPasswordEffect and leaves the form in reset mode.
            // Failure puts the reason into errorMessage.
            onResetPassword(targetEmail, code, newPassword) { result ->
                if (!result.ok) errorMessage = result.errorMsg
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
            if (result.ok) {
                toastMessage(context, I18n.t(if (registerMode) "注册成功" else "登录成功"))
            } else {
                errorMessage = result.errorMsg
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
                    placeholder = I18n.t("邮箱地址"),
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
                        placeholder = I18n.t("6 位验证码"),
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
                    placeholder = I18n.t("新密码（至少 8 位）"),
                    isPassword = true,
                )
                FormField(
                    value = confirmNewPassword,
                    onValueChange = {
                        confirmNewPassword = it
                        errorMessage = ""
                    },
                    placeholder = I18n.t("确认新密码"),
                    isPassword = true,
                )
            } else if (emailCodeLogin) {
                FormField(
                    value = emailInput,
                    onValueChange = {
                        emailInput = it
                        errorMessage = ""
                    },
                    placeholder = I18n.t("邮箱地址"),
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
                        placeholder = I18n.t("6 位验证码"),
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
                    placeholder = if (registerMode) {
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
                    placeholder = I18n.t("密码（至少 8 位）"),
                    isPassword = true,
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
                        placeholder = I18n.t("再次输入密码"),
                        isPassword = true,
                    )
                    FormField(
                        value = registerEmail,
                        onValueChange = {
                            registerEmail = it
                            errorMessage = ""
                        },
                        placeholder = I18n.t("邮箱地址（必填）"),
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
                                if (result.ok) toastMessage(context, I18n.t("登录成功")) else errorMessage = result.errorMsg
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
                Text(I18n.t("返回登录"), color = DT.ACCENT, fontSize = DT.FONT_BODY.sp)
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

private fun toastMessage(context: android.content.Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/*
 * Draws a single-line, themed text input whose text is owned by the caller: the current value
 * comes in and each edit goes out through onValueChange. A grey placeholder sits in the same box
 * as the field until the value has text. Password mode masks the characters and picks the
 * keyboard.
 */
/**
 * An explicit keyboardType wins over isPassword, but isPassword alone decides masking, so
 * isPassword = true with KeyboardType.NumberPassword gives a numeric keyboard with masked digits.
 */
@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then the fixed chain. Clipping before background keeps
    // the colour inside the rounded corners, and padding after background insets the text without
    // shrinking the coloured area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(DT.HEIGHT_INPUT)
            .clip(RoundedCornerShape(DT.RADIUS_SM))
            .background(DT.BG_OVERLAY)
            .padding(horizontal = DT.SPACE_BASE),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Placeholder shown underneath the field while it is empty
        if (value.isEmpty()) {
            // The CenterStart alignment places this text at the same start point as the field, and
            // the first keystroke removes it.
            Text(
                text = placeholder,
                color = DT.TEXT_DISABLED,
                fontSize = DT.FONT_BODY.sp,
            )
        }
        // Typed text appears only if the caller stores the new value from onValueChange and passes
        // it back in.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = DT.TEXT_PRIMARY,
                fontSize = DT.FONT_BODY.sp,
            ),
            cursorBrush = SolidColor(DT.ACCENT),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType ?: if (isPassword) KeyboardType.Password else KeyboardType.Text,
            ),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}

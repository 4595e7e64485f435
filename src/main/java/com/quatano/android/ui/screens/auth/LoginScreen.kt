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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.AuthUserInfo
import com.quatano.android.ui.theme.AppColorScheme
import com.quatano.android.ui.theme.DT
import java.time.Instant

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
                viewModel.refreshUser()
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
        // collected, without waiting for refreshUser to finish.
        if (loggedIn) {
            // Password change goes through changePasswordAction together with the context, and the
            // panel's onDone callback is passed along untouched.
            AccountContent(
                userInfo = user,
                isBusy = isBusy,
                onLogout = { viewModel.logout() },
                onBecomeMember = { navController.navigate("purchase") },
                onChangePassword = { oldPwd, newPwd, onDone ->
                    changePasswordAction(viewModel, context, oldPwd, newPwd, onDone)
                },
            )
        } else {
            // Each form callback forwards its arguments unchanged to the matching view-model
            // method; only password reset goes through resetPasswordAction, which also receives
            // the context.
            LoginFormContent(
                isBusy = isBusy,
                onRegister = { username, password, display, onDone ->
                    viewModel.register(username, password, display, onDone)
                },
                onLogin = { username, password, onDone ->
                    viewModel.login(username, password, onDone)
                },
                onSendEmailCode = { email, onDone ->
                    viewModel.sendEmailCode(email, onDone)
                },
                onLoginWithEmail = { email, code, onDone ->
                    viewModel.loginWithEmail(email, code, onDone)
                },
                onSendResetCode = { email, onDone ->
                    viewModel.sendResetCode(email, onDone)
                },
                onResetPassword = { email, code, newPassword, onDone ->
                    resetPasswordAction(viewModel, context, email, code, newPassword, onDone)
                },
            )
        }
    }
}

/**
 * setLanguage runs inside the composable, so it sets the global language again every time the
 * preview composes; the no-op callbacks make every button inert.
 */
@Preview(showBackground = true, name = "Login – phone width")
@Composable
private fun LoginFormContentPreview() {
    I18n.setLanguage(I18n.Language.ZH)
    MaterialTheme(colorScheme = AppColorScheme) {
        LoginFormContent(
            isBusy = false,
            onRegister = { _, _, _, _ -> },
            onLogin = { _, _, _ -> },
            onSendEmailCode = { _, _ -> },
            onLoginWithEmail = { _, _, _ -> },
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
    I18n.setLanguage(I18n.Language.ZH)
    MaterialTheme(colorScheme = AppColorScheme) {
        LoginFormContent(
            isBusy = false,
            onRegister = { _, _, _, _ -> },
            onLogin = { _, _, _ -> },
            onSendEmailCode = { _, _ -> },
            onLoginWithEmail = { _, _, _ -> },
            onSendResetCode = { _, _ -> },
            onResetPassword = { _, _, _, _ -> },
        )
    }
}

@Preview(showBackground = true, name = "Account – logged in (narrow)")
@Composable
private fun AccountContentPreview() {
    I18n.setLanguage(I18n.Language.ZH)
    // vipExpireAt is in epoch seconds: now plus 60*60*24*19 = 1,641,600 seconds, so membership
    // looks active with 19 days left; it is computed at each composition, so the exact value
    // drifts.
    val info = AuthUserInfo(
        id = 1,
        uid = 123456,
        username = "DemoUser",
        nickname = "DemoUser",
        avatarUrl = null,
        email = "demo.user@mail.example",
        vipExpireAt = Instant.now().epochSecond + 60 * 60 * 24 * 19,
        balance = "28.50",
    )
    MaterialTheme(colorScheme = AppColorScheme) {
        AccountContent(
            userInfo = info,
            isBusy = false,
            onLogout = {},
            onBecomeMember = {},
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
    I18n.setLanguage(I18n.Language.ZH)
    val info = AuthUserInfo(
        id = 1,
        uid = 123456,
        username = "DemoUser",
        nickname = "DemoUser",
        avatarUrl = null,
        email = "demo.user@mail.example",
        vipExpireAt = Instant.now().epochSecond + 60 * 60 * 24 * 19,
        balance = "28.50",
    )
    MaterialTheme(colorScheme = AppColorScheme) {
        AccountContent(
            userInfo = info,
            isBusy = false,
            onLogout = {},
            onBecomeMember = {},
            onChangePassword = { _, _, _ -> },
        )
    }
}

@Preview(showBackground = true, name = "Account – not vip (narrow)")
@Composable
private fun AccountContentNotVipPreview() {
    I18n.setLanguage(I18n.Language.ZH)
    // A vipExpireAt of 0, a null email and a zero balance cover the non-member account with no
    // email on file.
    val info = AuthUserInfo(
        id = 2,
        uid = 654321,
        username = "Guest",
        nickname = "Guest",
        avatarUrl = null,
        email = null,
        vipExpireAt = 0L,
        balance = "0.00",
    )
    MaterialTheme(colorScheme = AppColorScheme) {
        AccountContent(
            userInfo = info,
            isBusy = false,
            onLogout = {},
            onBecomeMember = {},
            onChangePassword = { _, _, _ -> },
        )
    }
}

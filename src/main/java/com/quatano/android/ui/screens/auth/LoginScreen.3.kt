/*
 * Renders the signed-in account page: a user card with membership tier and scrape quota, an
 * upgrade button, a collapsible password-change form and a sign-out button. All account data
 * arrives in `user` and every action goes back to the caller through callbacks, so the composable
 * itself only owns the form's local state. Submitting hands the three typed passwords to
 * `submitPasswordChange`, which may report problems through a setter that writes `formError`. The
 * caller controls `busy`, which locks the submit button while a change is in flight.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.AuthResult
import com.quatano.android.data.auth.AuthUserInfo
import com.quatano.android.ui.theme.DT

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
                    label = I18n.t("原密码"),
                    isPassword = true
                )
                FormField(
                    value = newPassword,
                    onValueChange = { newPassword = it; formError = "" },
                    label = I18n.t("新密码（至少 8 位）"),
                    isPassword = true
                )
                FormField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it; formError = "" },
                    label = I18n.t("确认新密码"),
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

/*
 * Glue for the login screen: one helper ties a lifecycle observer to a Compose disposable effect
 * so the view model refreshes the user on each resume, and two wrap the view model's password
 * change and reset calls, showing a translated toast on success before passing the result on.
 */
package com.quatano.android.ui.screens.auth

import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.quatano.android.common.utils.i18n.I18n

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
    onDone: (PasswordResult) -> Unit,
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
    onDone: (PasswordResult) -> Unit,
) {
    // The toast shows only when the result's ok flag is set, and onDone still gets every result.
    model.resetPassword(email, code, newPwd) { r ->
        if (r.ok) {
            Toast.makeText(context, I18n.t("密码重置成功"), Toast.LENGTH_SHORT).show()
        }
        onDone(r)
    }
}

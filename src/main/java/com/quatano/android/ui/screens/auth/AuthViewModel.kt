/*
 * Exposes authentication state to the UI and routes form actions to the repository. Login state is
 * shared from the repository, while the current user is seeded from the cache and then replaced by
 * a remote fetch when already logged in. Credential actions go through submit, which uses the busy
 * flag as a guard, stores the returned or refetched user on success, then calls the caller's
 * callback. Code-sending actions skip the busy guard and post a toast on success, which the UI
 * clears with consumeToast.
 */
package com.quatano.android.ui.screens.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.auth.AuthRepository
import com.quatano.android.data.auth.AuthResult
import com.quatano.android.data.auth.AuthUserInfo
import com.quatano.android.data.auth.SendCodeResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 登录/注册 ViewModel.
 * 仅做状态分发与表单提交，业务逻辑下沉到 [AuthRepository].
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the application class to be AVPlayerApplication; any other Application
     * makes construction throw.
     */
    private val repo: AuthRepository = (app as AVPlayerApplication).container.authRepository

    /** 是否已登录. */
    val isLoggedIn: StateFlow<Boolean> = repo.isLoggedIn
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initialValue = false)

    /** 当前用户（可空）. */
    private val _user = MutableStateFlow<AuthUserInfo?>(null)
    val user: StateFlow<AuthUserInfo?> = _user

    /** 提交中标志, 避免重复提交. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /** 一次性提示. */
    private val _toast = MutableStateFlow("")
    val toast: StateFlow<String> = _toast

    init {
        // 启动时恢复缓存 user; 已登录则再走 /me 拉远端.
        viewModelScope.launch {
            // Fills the user only while it is still null, so a cached emission arriving after a
            // remote fetch or login does not overwrite the newer value.
            repo.cachedUser.collect { cached ->
                if (_user.value == null) _user.value = cached
            }
        }
        viewModelScope.launch {
            // first() reads the repository's own current value, not the stateIn copy above, whose
            // initial value is false.
            if (repo.isLoggedIn.first()) refreshMe()
        }
    }

    /** 拉取 /me 同步到 UI. */
    fun refreshMe() {
        viewModelScope.launch {
            // A null result leaves the current user unchanged.
            repo.fetchMe()?.let { _user.value = it }
        }
    }

    fun register(username: String, password: String, email: String, onDone: (AuthResult) -> Unit) {
        submit(onDone) { repo.register(username, password, email) }
    }

    fun login(username: String, password: String, onDone: (AuthResult) -> Unit) {
        submit(onDone) { repo.login(username, password) }
    }

    /** 邮箱验证码登录：发送验证码到邮箱。 */
    fun sendEmailCode(email: String, onDone: (SendCodeResult) -> Unit) {
        viewModelScope.launch {
            // Any exception becomes a failed result, so onDone still runs; the fallback text is
            // used when the exception has no message.
            val result = runCatching { repo.sendEmailCode(email) }
                .getOrElse { e -> SendCodeResult(false, e.message ?: "网络错误，请稍后重试") }
            if (result.ok) {
                _toast.value = "验证码已发送，请查收邮件"
            }
            onDone(result)
        }
    }

    /** 邮箱验证码登录：用邮箱 + 验证码完成登录。 */
    fun loginWithEmail(email: String, code: String, onDone: (AuthResult) -> Unit) {
        submit(onDone) { repo.loginWithEmail(email, code) }
    }

    /** 忘记密码：发送重置验证码到邮箱。 */
    fun sendResetCode(email: String, onDone: (SendCodeResult) -> Unit) {
        viewModelScope.launch {
            val result = runCatching { repo.forgotPassword(email) }
                .getOrElse { e -> SendCodeResult(false, e.message ?: "网络错误，请稍后重试") }
            if (result.ok) {
                _toast.value = "验证码已发送，请查收邮件"
            }
            onDone(result)
        }
    }

    /** 忘记密码：提交邮箱 + 验证码 + 新密码重置密码. */
    fun resetPassword(email: String, code: String, newPassword: String, onDone: (AuthResult) -> Unit) {
        submit(onDone) { repo.resetPassword(email, code, newPassword) }
    }

    private fun submit(onDone: (AuthResult) -> Unit, call: suspend () -> AuthResult) {
        // Returns without calling onDone while another submission is running.
        if (_busy.value) return // 防止重复点击
        viewModelScope.launch {
            _busy.value = true
            try {
                // Exceptions from call are not caught here, so onDone is skipped, but the finally
                // block still runs.
                val result = call()
                if (result.ok) {
                    // 优先使用响应里的 user; 缺失再补一次 /me
                    _user.value = result.user ?: repo.fetchMe()
                }
                onDone(result)
            } finally {
                // Resets the flag even if call, fetchMe or onDone throws.
                _busy.value = false
            }
        }
    }

    /** 注销并清除当前用户. */
    fun logout() {
        viewModelScope.launch {
            repo.logout()
            // The user is cleared only after repo.logout has returned.
            _user.value = null
            _toast.value = "已退出登录"
        }
    }

    /** 修改密码. */
    fun changePassword(oldPassword: String, newPassword: String, onDone: (AuthResult) -> Unit) {
        submit(onDone) { repo.changePassword(oldPassword, newPassword) }
    }

    fun consumeToast() {
        // An empty string means there is no pending toast.
        _toast.value = ""
    }
}

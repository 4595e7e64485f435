package com.quatano.android.common.utils.string

import android.util.Patterns

/** 登录/注册表单的输入校验。 */
object StringValidator {
    private val USERNAME = Regex("[A-Za-z0-9\\u4e00-\\u9fa5]{3,32}")

    /** An email address as the platform pattern reads it; the text is taken as typed. */
    fun checkEmail(text: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /** 3-32 letters, digits or Chinese characters. */
    fun checkUsername(text: String): Boolean = USERNAME.matches(text)

    fun checkUsernameOrEmail(text: String): Boolean = checkUsername(text) || checkEmail(text)
}

/*
 * Outcome of an auth call, with error text or the parsed user.
 */
package com.quatano.android.data.auth

data class AuthResult(val ok: Boolean, val errorMsg: String = "", val user: AuthUserInfo? = null)

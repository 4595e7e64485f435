/*
 * Result of a code-sending call, with an error message and a retryAfterSec value when not ok.
 */
package com.quatano.android.data.auth

data class SendCodeResult(val ok: Boolean, val errorMsg: String = "", val retryAfterSec: Int = 0)

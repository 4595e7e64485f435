/*
 * Usage counter with its limit and a reset value, all zero by default.
 */
package com.quatano.android.data.auth

data class QuotaKindInfo(val used: Int = 0, val limit: Int = 0, val resetAt: Long = 0)

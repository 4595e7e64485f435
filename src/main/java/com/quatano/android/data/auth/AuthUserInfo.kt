/*
 * Account details from parseUser; the scalar defaults match its fallbacks for missing fields.
 */
package com.quatano.android.data.auth

data class AuthUserInfo(
    val id: Long = 0,
    val username: String = "",
    val plan: String = "free",
    val planExpires: Long = 0,
    val status: String = "active",
    val createdAt: Long = 0,
    val quota: QuotaSummary = QuotaSummary(),
)

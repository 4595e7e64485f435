/*
 * Holds the scrape quota and a tier name that defaults to "free".
 */
package com.quatano.android.data.auth

data class QuotaSummary(
    val scrape: QuotaKindInfo = QuotaKindInfo(),
    val tier: String = "free",
)

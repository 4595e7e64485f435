/*
 * Exception for an exhausted quota, carrying a resetAt value that defaults to 0L.
 */
package com.quatano.android.data.metadata

class QuotaExhaustedException(message: String, val resetAt: Long = 0L) : Exception(message)

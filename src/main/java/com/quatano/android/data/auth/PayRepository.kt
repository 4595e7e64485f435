package com.quatano.android.data.auth

/**
 * Log tag for this file only, since private top-level constants stay file-scoped.
 */
private const val TAG = "payrepo"

package com.quatano.android.common.utils.aisubtitle

/**
 * The tag is private, so only code in this file logs under it.
 */
private const val TAG = "SubCloud"

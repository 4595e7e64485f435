package com.quatano.android.data.metadata

/**
 * Private to this file, so other files in the package cannot reference it.
 */
private const val TAG = "tmdbtest"

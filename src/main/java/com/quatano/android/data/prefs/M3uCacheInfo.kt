/*
 * Holds an etag and a last-modified string, both empty by default.
 */
package com.quatano.android.data.prefs

data class M3uCacheInfo(
    val etag: String = "",
    val lastModified: String = ""
)

/*
 * One cast entry; 0 and empty strings are the defaults for missing values.
 */
package com.quatano.android.data.metadata

data class TmdbCastMember(
    val personId: Long = 0L,
    val name: String = "",
    val character: String = "",
    val profilePath: String = ""
)

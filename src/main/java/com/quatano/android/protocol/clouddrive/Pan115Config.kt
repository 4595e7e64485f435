package com.quatano.android.protocol.clouddrive

/**
 * Config for a 115 cloud drive backend.
 *
 *   - [uid], [cid] and [seid] are the login session values.
 *   - [app] is the client family of the login (defaults to `tv`).
 *   - [dir] is the root directory id (default "0").
 */
data class Pan115Config(
    val name: String = "",
    val uid: String = "",
    val cid: String = "",
    val seid: String = "",
    /** Client family of the login session. */
    val app: String = "tv",
    /** User-Agent; may be blank. */
    val ua: String = "",
    /** Root directory id. */
    val dir: String = "0",
)

package com.quatano.android.protocol.clouddrive

/**
 * Config for a Unicom cloud drive backend.
 *
 * [accessToken] + [refreshToken] are the session tokens; [dir] is the root directory id.
 */
data class UnicomConfig(
    val name: String = "",
    val dir: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    /** User-Agent; may be blank. */
    val ua: String = "",
)

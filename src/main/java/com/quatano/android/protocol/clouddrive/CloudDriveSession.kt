package com.quatano.android.protocol.clouddrive

/**
 * 某云盘源的运行时会话:当前配置 + 凭证续期回调。
 */
class CloudDriveSession(config: Map<String, String>) {
    /** 当前配置;Registry 复用 Session 时会替换。 */
    @Volatile
    var config: Map<String, String> = config

    /** 凭证被续期后回调,供上层持久化新 config。可空。 */
    @Volatile
    var onConfigRotated: ((Map<String, String>) -> Unit)? = null

    /** adapter 凭证续期:用新 config 替换、并回调持久化。 */
    fun rotate(newConfig: Map<String, String>) {
        // The config is set before the callback, so the callback and other readers already see the
        // new config.
        config = newConfig
        onConfigRotated?.invoke(newConfig)
    }

    fun opt(key: String): String = config[key].orEmpty()
}

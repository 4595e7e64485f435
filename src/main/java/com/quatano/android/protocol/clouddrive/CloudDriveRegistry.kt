package com.quatano.android.protocol.clouddrive

import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap

/**
 * 网盘 Adapter 路由 + 按 sourceId 缓存的 Session。
 *
 * dropSession 丢弃某源的 Session,下次 sessionFor(…) 时重建。
 */
class CloudDriveRegistry(http: OkHttpClient) {
    private val adapters: Map<String, CloudDriveAdapter> = mapOf(
        "Pan115" to Pan115Service(http),
        "Baidu" to BaiduNetdiskService(http),
        "Tianyi" to TianyiCloudService(http),
        "Aliyun" to AliyunDriveService(http),
        "GuangYaPan" to GuangYaPanService(http),
        "CMCC" to ChinaMobileCloudService(http),
        "Unicom" to ChinaUnicomCloudService(http),
        "Pan123" to Pan123Service(http),
    )

    /** 按 protocol 取对应 adapter;未接入返 null。 */
    fun adapter(protocol: String): CloudDriveAdapter? = adapters[protocol]

    private val sessions = ConcurrentHashMap<String, CloudDriveSession>()

    /**
     * 取/复用某源的 Session。
     * @param onRotated adapter 凭证续期后回写新 config 的回调(可空);已有 Session 复用时也刷新 config+回调。
     */
    fun sessionFor(
        sourceId: String,
        config: Map<String, String>,
        onRotated: ((Map<String, String>) -> Unit)? = null,
    ): CloudDriveSession {
        // There is one Session per sourceId even under concurrent calls, though the factory may
        // run and be thrown away.
        val s = sessions.getOrPut(sourceId) { CloudDriveSession(config) }
        // 复用已有 Session 时也刷新其 config 与回调。
        s.config = config
        // The last caller wins, and passing null clears a callback set earlier.
        s.onConfigRotated = onRotated
        return s
    }

    /** 丢弃某源的 Session(下次按新 config 重建)。 */
    fun dropSession(sourceId: String) {
        // Callers already holding the removed Session keep using it. Only later sessionFor calls
        // build a new one.
        sessions.remove(sourceId)
    }
}

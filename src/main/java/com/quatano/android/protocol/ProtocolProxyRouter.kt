/*
 * Maps each source id to one proxy handle. The route is registered lazily on the first stream URL
 * and unregistered on release. stop clears the map before stopping the proxy.
 */
package com.quatano.android.protocol

class ProtocolProxyRouter(private val proxy: RemoteProxyServer) {

    private val handleBySourceId = HashMap<String, Int>()

    fun streamUrl(sourceId: String, route: RemoteProxyServer.Route, relPath: String, size: Long): String {
        val handle = handleBySourceId.getOrPut(sourceId) { proxy.register(route) }
        return proxy.buildStreamUrl(handle, relPath, size)
    }

    fun release(sourceId: String) {
        handleBySourceId.remove(sourceId)?.let { proxy.unregister(it) }
    }

    fun stop() {
        handleBySourceId.clear()
        proxy.stop()
    }
}

package com.quatano.android.server.impl

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * 通过 LAN GDM (SSDP M-SEARCH) 发现本地 Plex Server
 * 向 239.255.255.250:32414 发送探测并收集回复
 */
internal fun PlexService.discoverLanGdmBody(context: Context?): List<PlexService.PlexServerCandidate> {
    val list = mutableListOf<PlexService.PlexServerCandidate>()
    runCatching {
        var mcastLock: WifiManager.MulticastLock? = null
        var gdmSock: DatagramSocket? = null
        try {
            val wifi = context?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifi != null) {
                mcastLock = wifi.createMulticastLock("plexGdm")
                // The lock is not reference counted, so the single release in finally frees it.
                mcastLock.setReferenceCounted(false)
                mcastLock.acquire()
            }

            // Port 0 binds an ephemeral local port. The socket is kept in gdmSock so that finally
            // can close it if anything below throws.
            val sock = DatagramSocket(0).also { gdmSock = it }.apply {
                // Each receive blocks at most 1.5 s. The loop therefore ends at the first 1.5 s
                // gap without a reply, or once the 2.5 s deadline has passed.
                soTimeout = 1500
                broadcast = true
            }
            val group = InetAddress.getByName("239.255.255.250")
            val probe = (
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:32414\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "ST: plex.media-server\r\n\r\n"
            ).toByteArray()
            sock.send(DatagramPacket(probe, probe.size, group, 32414))

            // 收集 2.5 秒内的回复, 接收超时即结束
            val buf = ByteArray(8192)
            val deadline = System.currentTimeMillis() + 2500
            while (System.currentTimeMillis() < deadline) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    // The sender's IP is prepended as a Host line so parseGdm gets the address
                    // along with the payload. The String copies the bytes before buf is reused.
                    val resp = "Host: ${pkt.address.hostAddress}\r\n" + String(pkt.data, 0, pkt.length)
                    parseGdm(resp, list)
                } catch (e: SocketTimeoutException) {
                    break
                } catch (_: Exception) {
                    // 忽略
                }
            }
            sock.close()
        } finally {
            try { gdmSock?.close() } catch (_: Throwable) {}
            try { mcastLock?.release() } catch (_: Throwable) {}
        }
    }.onFailure {
        Log.w("PlexOAuth", "discoverLanGdm exception", it)
    }
    return list
}

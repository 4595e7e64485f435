/*
 * Finds DLNA media renderers on the local Wi-Fi network and controls playback on them with UPnP
 * AVTransport SOAP calls. Discovery probes candidate description URLs in parallel, using HTTP
 * clients with short timeouts. Each reply is parsed with regexes into a DlnaDevice, and only
 * devices that expose an AVTransport control URL are kept. castToDevice turns a media reference
 * into a URL the renderer can fetch, starting fileServer for local media, then sends
 * SetAVTransportURI, Play and an optional Seek to that control URL. connectedDevice and
 * connectedVideoSrc are set only after a successful castToDevice and are cleared by stopCasting,
 * which reads the position before stopping.
 */
package com.quatano.android.common.utils.cast

import android.content.Context
import com.quatano.android.data.network.HostOverrides
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DLNA/UPnP Cast Service.
 *
 * Discovery:
 *  1. fireAndForgetBroadcast  – best-effort UDP discovery packet to 255.255.255.255
 *  2. gateway IP from WifiManager, probing SCAN_PORTS
 *  3. fallback: full subnet sweep (await timeoutMs)
 *
 * Playback:
 *  - local media: fileServer.start → getStreamUrl(myIp)
 *  - buildDidlMetadata + buildSoapBody → SetAVTransportURI
 *  - Play, Seek (optional)
 *  - getPosition (GetPositionInfo), stopCasting (Stop)
 */
class DlnaCastService(private val context: Context) {

    companion object {
        /**
         * Used both as the namespace of the action element in the SOAP envelope and as the prefix
         * of the SOAPACTION header.
         */
        const val UPNP_AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        /**
         * Destination port of the discovery datagram; nothing in this class listens for replies on
         * it.
         */
        private const val BCAST_PORT = 19876
        private const val BCAST_ADDR = "255.255.255.255"

        /** Ports probed for /description.xml */
        private val SCAN_PORTS = listOf(8899, 1068, 14051, 8200, 5000, 8080)
    }

    /**
     * Used only by the SOAP calls; discovery uses the per-timeout clients from shortClient
     * instead.
     */
    private val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Serves media to the renderer when the source is not a plain reachable http URL; castToDevice
     * starts it and stopCasting stops it.
     */
    val fileServer = com.quatano.android.common.utils.cast.DlnaFileServer().apply {
        bindContext(context)
    }

    /**
     * Written only when castToDevice succeeds and reset to null by stopCasting; it is volatile so
     * that other threads see the change.
     */
    @Volatile var connectedDevice: DlnaDevice? = null
        private set
    /**
     * Holds the caller's original mediaUrl, not the fileServer stream URL that was actually sent
     * to the renderer.
     */
    @Volatile var connectedVideoSrc: String = ""
        private set
    /**
     * Overwritten at the start of every castToDevice call, before the cast is known to succeed,
     * and never cleared in this class.
     */
    var pendingVideoSrc: String = ""

    // ───────────────────────── discovery ─────────────────────────

    suspend fun discoverDevices(timeoutMs: Long = 5000): List<DlnaDevice> = withContext(Dispatchers.IO) {
        // Synchronized because probe workers add to it from pool threads, while this coroutine
        // later copies it.
        val devices = Collections.synchronizedList(mutableListOf<DlnaDevice>())

        // Step 1 — fire-and-forget UDP broadcast (best-effort)
        fireAndForgetBroadcast()

        // Step 2 — gateway IP from WifiManager, scan ports
        val gw = wifiGatewayIp()
        // Uses one worker per port, so all gateway probes run at once with 1 s timeouts and a
        // total wait of at most 3 s.
        if (!gw.isNullOrBlank()) {
            val gwUrls = SCAN_PORTS.map { port -> "http://$gw:$port/description.xml" }
            probeUrls(gwUrls, devices, SCAN_PORTS.size, connectMs = 1000, readMs = 1000, awaitMs = 3000)
        }

        // Step 3 — fallback: full subnet sweep if gateway yielded nothing
        if (devices.isEmpty()) {
            // The prefix comes from the phone's own Wi-Fi address, or from the gateway address
            // when that is unavailable, e.g. '192.168.0.'.
            val prefix = wifiSubnetPrefix() ?: gw?.let { ipv4Prefix(it) }
            if (!prefix.isNullOrBlank()) {
                val subnetUrls = mutableListOf<String>()
                // 254 hosts times 6 ports gives 1524 requests, spread over at least 20 workers (enough
                // for every probe's connect timeout to fit in timeoutMs) and capped by timeoutMs.
                for (i in 1..254) {
                    SCAN_PORTS.forEach { port -> subnetUrls.add("http://$prefix$i:$port/description.xml") }
                }
                val budgetMs = timeoutMs.coerceAtLeast(1L)
                // Takes the ceiling of the URL count times 400 ms over the budget. With 1524 URLs
                // and the default 5000 ms, (609600+4999)/5000 gives 122 workers; with 60000 ms the
                // result of 11 is raised to 20.
                val sweepWorkers = maxOf(20L, (subnetUrls.size * 400L + budgetMs - 1) / budgetMs)
                    .coerceAtMost(subnetUrls.size.toLong()).toInt()
                probeUrls(subnetUrls, devices, workers = sweepWorkers, connectMs = 400, readMs = 400, awaitMs = timeoutMs)
            }
        }

        // Returns a plain copy; an empty list means no probe produced a device with an AVTransport
        // service.
        devices.toList()
    }

    suspend fun discoverByIp(ip: String): DlnaDevice? = withContext(Dispatchers.IO) {
        if (ip.length < 7) return@withContext null
        // Ports are tried one at a time with 3 s connect timeouts, so an unreachable host costs
        // several seconds per port; the first parseable description wins.
        for (port in SCAN_PORTS) {
            try {
                val url = "http://$ip:$port/description.xml"
                val dev = parseDeviceDescription(url, connectMs = 3000, readMs = 5000)
                if (dev != null) return@withContext dev
            } catch (_: Exception) {}
        }
        null
    }

    /**
     * Sends a single datagram and closes the socket without reading any replies; every failure is
     * swallowed, so discovery continues with HTTP probing.
     */
    private fun fireAndForgetBroadcast() {
        try {
            val socket = DatagramSocket()
            try {
                socket.broadcast = true
                val firstPort = SCAN_PORTS[0]
                // JSON payload that advertises the first scan port.
                val msg = """{"type":"DLNA_DISCOVER","port":$firstPort}"""
                // The broadcast address is passed through HostOverrides.host before it is
                // resolved.
                val packet = DatagramPacket(msg.toByteArray(Charsets.UTF_8), msg.toByteArray().size,
                    InetAddress.getByName(HostOverrides.host(BCAST_ADDR)), BCAST_PORT)
                socket.send(packet)
            } finally {
                try { socket.close() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * Runs one task per URL on a fixed pool and adds each parsed device unless one with the same
     * udn and ip is already present. It returns when all tasks finish or awaitMs elapses,
     * whichever comes first; shutdownNow then interrupts running workers and drops queued ones.
     */
    private fun probeUrls(urls: List<String>, devices: MutableList<DlnaDevice>, workers: Int, connectMs: Int, readMs: Int, awaitMs: Long) {
        val latch = CountDownLatch(urls.size)
        val executor = Executors.newFixedThreadPool(workers)
        try {
            for (url in urls) {
                executor.execute {
                    try {
                        val dev = parseDeviceDescription(url, connectMs, readMs)
                        if (dev != null) {
                            synchronized(devices) {
                                if (devices.none { it.udn == dev.udn && it.ip == dev.ip }) {
                                    devices.add(dev)
                                }
                            }
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Counted down in finally, so probes that throw or return null still
                        // release the latch.
                        latch.countDown()
                    }
                }
            }
            latch.await(awaitMs, TimeUnit.MILLISECONDS)
        } finally {
            executor.shutdownNow()
        }
    }

    /**
     * Keyed by the packed timeout pair from shortClient; all access is guarded by synchronizing on
     * the map.
     */
    private val shortClientPool = HashMap<Long, okhttp3.OkHttpClient>()

    @Suppress("SameParameterValue")
    internal fun parseDeviceDescription(locationUrl: String, connectMs: Int, readMs: Int): DlnaDevice? {
        val client = shortClient(connectMs, readMs)
        val req = okhttp3.Request.Builder().url(locationUrl).get().build()
        return try {
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return null
                val xml = response.body?.string() ?: return null
                val friendlyName = extractXmlTag(xml, "friendlyName").ifBlank { "Unknown" }
                val udn = extractXmlTag(xml, "UDN")
                val baseUrl = locationUrl.substring(0, locationUrl.lastIndexOf('/'))

                var controlUrl = ""
                var eventSubUrl = ""

                // The pattern [\s\S] lets a block span lines. Only plain <service> tags without
                // attributes match, and the loop below keeps the first block whose type contains
                // AVTransport.
                val serviceBlocks = Regex("<service>[\\s\\S]*?</service>", RegexOption.IGNORE_CASE).findAll(xml).map { it.value }
                for (svc in serviceBlocks) {
                    val svcType = extractXmlTag(svc, "serviceType")
                    if (svcType.contains("AVTransport")) {
                        controlUrl = extractXmlTag(svc, "controlURL")
                        eventSubUrl = extractXmlTag(svc, "eventSubURL")
                        break
                    }
                }

                if (controlUrl.isBlank()) return null

                if (!controlUrl.startsWith("http", ignoreCase = true)) {
                    controlUrl = if (controlUrl.startsWith("/")) {
                        extractUrlBase(locationUrl) + controlUrl
                    } else {
                        "$baseUrl/$controlUrl"
                    }
                }

                // The host is taken from the resolved control URL, falling back to the host of the
                // description URL.
                val ip = (extractHostname(controlUrl).ifBlank { extractHostname(locationUrl) }).ifBlank { "" }

                DlnaDevice(
                    friendlyName,
                    ip,
                    controlUrl,
                    eventSubUrl,
                    udn,
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    // One OkHttpClient per (connect,read) combo — avoids creating a new
    // connection pool for every one of the ~1500 subnet-sweep HTTP requests.
    private fun shortClient(connectMs: Int, readMs: Int): okhttp3.OkHttpClient {
        // Packs both timeouts into one key, e.g. (400, 400) gives 400000400; pairs stay distinct
        // while readMs is below 1,000,000.
        val key = connectMs.toLong() * 1_000_000L + readMs
        return synchronized(shortClientPool) {
            shortClientPool.getOrPut(key) {
                okhttp3.OkHttpClient.Builder()
                    .connectTimeout(connectMs.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(readMs.toLong(), TimeUnit.MILLISECONDS)
                    .build()
            }
        }
    }

    // ───────────────────────── playback ─────────────────────────

    suspend fun castToDevice(device: DlnaDevice, mediaUrl: String, title: String, positionSeconds: Long = 0): Boolean =
        withContext(Dispatchers.IO) {
            // Records whether this call started fileServer, so the failure paths stop the server
            // only when this call started it.
            var serverStarted = false
            try {
                pendingVideoSrc = mediaUrl

                val finalUrl = if (!mediaUrl.startsWith("http://") || mediaUrl.startsWith("http://127.0.0.1:")) {
                    val started = fileServer.start(mediaUrl)
                    if (!started) return@withContext false
                    serverStarted = true
                    // Falls back to device.ip when the file server reports no address.
                    val myIp = fileServer.resolveMyIp().ifBlank { device.ip }
                    fileServer.getStreamUrl(myIp)
                } else {
                    mediaUrl
                }

                val didl = buildDidlMetadata(finalUrl, title)

                // The DIDL string is already XML-escaped and buildSoapBody escapes it again,
                // because it travels as text inside CurrentURIMetaData. A "&" in the URL arrives
                // in the envelope as "&amp;amp;".
                val setUriBody = buildSoapBody("SetAVTransportURI", listOf(
                    listOf("InstanceID", "0"),
                    listOf("CurrentURI", finalUrl),
                    listOf("CurrentURIMetaData", didl),
                ))
                val setOk = sendSoapAction(device.controlUrl, "SetAVTransportURI", setUriBody)
                // Only a failed SetAVTransportURI aborts the cast. The results of Play and Seek
                // below are ignored, so returning true means only that the renderer accepted the
                // URI.
                if (!setOk) {
                    if (serverStarted) fileServer.stop()
                    return@withContext false
                }

                Thread.sleep(500)

                val playBody = buildSoapBody("Play", listOf(
                    listOf("InstanceID", "0"),
                    listOf("Speed", "1"),
                ))
                sendSoapAction(device.controlUrl, "Play", playBody)

                // Seek is sent only for a positive start offset; for example, 3725 seconds becomes
                // the target '01:02:05'.
                if (positionSeconds > 0) {
                    Thread.sleep(300)
                    val seekBody = buildSoapBody("Seek", listOf(
                        listOf("InstanceID", "0"),
                        listOf("Unit", "REL_TIME"),
                        listOf("Target", secondsToSeekStr(positionSeconds)),
                    ))
                    sendSoapAction(device.controlUrl, "Seek", seekBody)
                }

                connectedDevice = device
                connectedVideoSrc = mediaUrl
                true
            } catch (_: Exception) {
                if (serverStarted) {
                    try { fileServer.stop() } catch (_: Exception) {}
                }
                false
            }
        }

    /**
     * Returns 0 when the request fails or when neither AbsTime nor RelTime parses; AbsTime wins
     * when both are present.
     */
    suspend fun getPosition(device: DlnaDevice): Long = withContext(Dispatchers.IO) {
        val body = buildSoapBody("GetPositionInfo", listOf(
            listOf("InstanceID", "0"),
        ))
        val resp = sendSoapActionRead(device.controlUrl, "GetPositionInfo", body)
        if (resp == null) return@withContext 0L
        parseRelTime(resp, "AbsTime") ?: parseRelTime(resp, "RelTime") ?: 0L
    }

    suspend fun stopCasting(device: DlnaDevice): StopCastingResult = withContext(Dispatchers.IO) {
        try {
            // The position is read before Stop so that it reflects where playback was halted;
            // fileServer.stop is called whether or not this cast started the server.
            val pos = getPosition(device)
            fileServer.stop()
            val stopBody = buildSoapBody("Stop", listOf(listOf("InstanceID", "0")))
            val ok = sendSoapAction(device.controlUrl, "Stop", stopBody)
            connectedDevice = null
            connectedVideoSrc = ""
            StopCastingResult(ok, pos)
        } catch (_: Exception) {
            // Connection state is cleared on both the success and the failure path.
            connectedDevice = null
            connectedVideoSrc = ""
            StopCastingResult(false, 0L)
        }
    }

    /** Parse RelTime/AbsTime "HH:MM:SS" to seconds. */
    private fun parseRelTime(xml: String, tag: String): Long? {
        // For example, '00:01:30.500' splits into three parts and yields 90. Fractional seconds
        // are dropped and non-numeric fields count as 0, while a value without exactly three
        // parts, such as 'NOT_IMPLEMENTED', returns null so the caller can try the next tag.
        val m = Regex("<$tag>([^<]*)</$tag>").find(xml) ?: return null
        val s = m.groupValues[1]
        if (s.isBlank()) return null
        val parts = s.split(":")
        if (parts.size != 3) return null
        val h = parts[0].toLongOrNull() ?: 0L
        val m2 = parts[1].toLongOrNull() ?: 0L
        val sec = parts[2].substringBefore('.').toLongOrNull() ?: 0L
        return h * 3600 + m2 * 60 + sec
    }

    // ───────────────────────── SOAP ─────────────────────────

    private fun sendSoapAction(controlUrl: String, actionName: String, soapBody: String): Boolean {
        // Returns true only for a 2xx response and turns any exception into false. The SOAPACTION
        // header holds the quoted service type followed by '#' and the action name.
        return try {
            val req = okhttp3.Request.Builder()
                .url(controlUrl)
                .post(soapBody.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
                .header("SOAPACTION", "\"$UPNP_AVTRANSPORT#$actionName\"")
                .build()
            httpClient.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Sends the same request as sendSoapAction but returns the response body on a 2xx reply, and
     * null otherwise.
     */
    private fun sendSoapActionRead(controlUrl: String, actionName: String, soapBody: String): String? {
        return try {
            val req = okhttp3.Request.Builder()
                .url(controlUrl)
                .post(soapBody.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
                .header("SOAPACTION", "\"$UPNP_AVTRANSPORT#$actionName\"")
                .build()
            httpClient.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (_: Exception) {
            null
        }
    }

    // ───────────────────────── helpers ─────────────────────────

    private fun wifiGatewayIp(): String? {
        return try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            // dhcpInfo stores the address with its first octet in the lowest byte; 0 means no
            // gateway is known, which gives null.
            val gw = wm?.dhcpInfo?.gateway ?: 0
            if (gw != 0) ipv4IntToString(gw) else null
        } catch (_: Exception) { null }
    }

    private fun wifiSubnetPrefix(): String? {
        return try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            val ip = wm?.connectionInfo?.ipAddress ?: 0
            if (ip != 0) ipv4Prefix(ipv4IntToString(ip)) else null
        } catch (_: Exception) { null }
    }

    private fun ipv4Prefix(ip: String): String? {
        val last = ip.lastIndexOf('.')
        return if (last > 0) ip.substring(0, last + 1) else null
    }

    private fun ipv4IntToString(ip: Int): String =
        "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"

    private fun extractXmlTag(xml: String, tag: String): String {
        // Matching ignores case and allows attributes on the opening tag. '.' does not cross line
        // breaks, so content spanning lines yields an empty string, as does a missing tag.
        val m = Regex("<$tag[^>]*>(.*?)</$tag>", RegexOption.IGNORE_CASE).find(xml)
        return m?.groupValues?.get(1)?.trim() ?: ""
    }

    /**
     * A blank title becomes 'Video'; both the title and the URL are escaped so they stay valid
     * inside the DIDL XML.
     */
    private fun buildDidlMetadata(mediaUrl: String, title: String): String {
        val escapedUrl = escapeXml(mediaUrl)
        return "<DIDL-Lite " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escapeXml(title.ifBlank { "Video" })}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:video/*:DLNA.ORG_OP=01\">$escapedUrl</res>" +
            "</item></DIDL-Lite>"
    }

    private fun buildSoapBody(action: String, params: List<List<String>>): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        sb.append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
        sb.append("<s:Body>")
        sb.append("<u:$action xmlns:u=\"$UPNP_AVTRANSPORT\">")
        // Element names are inserted exactly as given and only values are escaped; each param must
        // hold at least a name and a value.
        params.forEach { param ->
            sb.append("<${param[0]}>${escapeXml(param[1])}</${param[0]}>")
        }
        sb.append("</u:$action>")
        sb.append("</s:Body>")
        sb.append("</s:Envelope>")
        return sb.toString()
    }

    /**
     * '&' is replaced first so that the entities added by the later replacements are not escaped
     * again; 'a<b' becomes 'a&lt;b', not 'a&amp;lt;b'.
     */
    private fun escapeXml(s: String): String =
        s.replace("&", "&amp;")
         .replace("<", "&lt;")
         .replace(">", "&gt;")
         .replace("\"", "&quot;")
         .replace("'", "&apos;")

    /**
     * Hours are not capped, so 360000 seconds gives '100:00:00'.
     */
    private fun secondsToSeekStr(totalSec: Long): String {
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return "${pad2(h)}:${pad2(m)}:${pad2(s)}"
    }
    private fun pad2(n: Long): String = if (n < 10) "0$n" else "$n"

    private fun extractUrlBase(urlStr: String): String {
        var p = urlStr.indexOf("://")
        if (p < 0) return ""
        p += 3
        val scheme = urlStr.substring(0, p)
        var rest = urlStr.substring(p)
        val slash = rest.indexOf('/')
        if (slash >= 0) rest = rest.substring(0, slash)
        return scheme + rest
    }
    private fun extractHostname(urlStr: String): String {
        var s = extractUrlBase(urlStr)
        val colon = s.indexOf("://")
        if (colon < 0) return ""
        s = s.substring(colon + 3)
        val col2 = s.indexOf(':')
        if (col2 >= 0) s = s.substring(0, col2)
        return s
    }
}

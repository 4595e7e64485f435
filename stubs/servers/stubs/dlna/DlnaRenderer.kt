/*
 * Stand-in DLNA renderer (a plain stand-in: no TV, no decoder, nothing is shown). On 127.0.0.1 it serves a UPnP
 * device description at /description.xml and answers the AVTransport SOAP actions that DlnaCastService sends
 * (SetAVTransportURI, Play, Seek, GetPositionInfo, Stop) at /ctl. SetAVTransportURI fetches the head of the URL it
 * is given, as a TV does before it plays, and refuses a URL it can't fetch (UPnP error 716); the position runs on
 * the clock while playing.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.dlna.DlnaRendererKt -Dexec.args="8899 Living room"
 */
package stubs.dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

class DlnaRenderer(port: Int = 8899, val name: String = "Stand-in renderer") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The URL last set by SetAVTransportURI, and the bytes fetched from it. */
    @Volatile var uri = ""
    @Volatile var fetched = ByteArray(0)
    @Volatile var transportState = "NO_MEDIA_PRESENT"
    private var baseSec = 0L
    private var playingSinceMs = 0L

    init {
        server.createContext("/description.xml") { ex -> reply(ex, 200, description()) }
        server.createContext("/ctl") { ex -> control(ex) }
        server.start()
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
<device>
<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>$name</friendlyName>
<UDN>uuid:stand-in-renderer-${server.address.port}</UDN>
<serviceList>
<service>
<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
<controlURL>/ctl</controlURL>
<eventSubURL>/evt</eventSubURL>
</service>
</serviceList>
</device>
</root>
"""

    @Synchronized
    private fun control(ex: HttpExchange) {
        val action = ex.requestHeaders.getFirst("SOAPACTION").orEmpty().substringAfter('#').trim('"')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        fun arg(tag: String) = Regex("<$tag>([^<]*)</$tag>").find(body)?.groupValues?.get(1)?.let(::unescape).orEmpty()
        val out = when (action) {
            "SetAVTransportURI" -> {
                val bytes = fetchHead(arg("CurrentURI")) ?: return fault(ex, 716, "Resource not found")
                uri = arg("CurrentURI"); fetched = bytes; transportState = "STOPPED"; baseSec = 0; ""
            }
            "Play" -> {
                if (uri.isEmpty()) return fault(ex, 701, "Transition not available")
                if (transportState != "PLAYING") { transportState = "PLAYING"; playingSinceMs = System.currentTimeMillis() }; ""
            }
            "Seek" -> {
                if (uri.isEmpty()) return fault(ex, 701, "Transition not available")
                val p = arg("Target").split(":").map { it.toLongOrNull() ?: return fault(ex, 711, "Illegal seek target") }
                baseSec = p.fold(0L) { acc, v -> acc * 60 + v }; playingSinceMs = System.currentTimeMillis(); ""
            }
            // Like many TVs, the absolute time is not kept.
            "GetPositionInfo" -> "<Track>1</Track><TrackURI>${escape(uri)}</TrackURI>" +
                "<RelTime>${hms(positionSec())}</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime>"
            "Stop" -> { transportState = "STOPPED"; baseSec = 0; "" }
            else -> return fault(ex, 401, "Invalid Action")
        }
        reply(ex, 200, envelope("<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">$out</u:${action}Response>"))
    }

    fun positionSec(): Long =
        baseSec + if (transportState == "PLAYING") (System.currentTimeMillis() - playingSinceMs) / 1000 else 0

    /** The first 64 KB of [url], or null when it can't be had. */
    private fun fetchHead(url: String): ByteArray? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 10000
        c.setRequestProperty("Range", "bytes=0-65535")
        if (c.responseCode !in 200..299) null else c.inputStream.use { it.readNBytes(65536) }
    } catch (_: Exception) { null }

    private fun fault(ex: HttpExchange, code: Int, text: String) = reply(ex, 500, envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>"))

    private fun envelope(inner: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$inner</s:Body></s:Envelope>"

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun hms(s: Long) = "%02d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val renderer = DlnaRenderer(args.getOrNull(0)?.toInt() ?: 8899, args.drop(1).joinToString(" ").ifBlank { "Stand-in renderer" })
    println("DLNA stand-in renderer \"${renderer.name}\": http://127.0.0.1:${args.getOrNull(0) ?: 8899}/description.xml")
    while (true) { Thread.sleep(5000); println("${renderer.transportState} ${renderer.positionSec()}s ${renderer.uri}") }
}

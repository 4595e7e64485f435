package com.quatano.android.common.utils.cast

import android.net.DhcpInfo
import android.net.Uri
import android.net.wifi.WifiManager
import androidx.compose.runtime.mutableStateOf
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.ui.screens.detail.castPanelCast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import stubs.dlna.DlnaRenderer

/** DLNA casting through DlnaCastService as AppContainer builds it, against the stand-in renderer (stubs.dlna). */
@RunWith(RobolectricTestRunner::class)
class DlnaCastServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = DlnaCastService(app)
    private val renderer = DlnaRenderer(name = "Test TV")

    @After
    fun tearDown() {
        renderer.close()
        // The file server is left running by a cast, so it is stopped here.
        service.fileServer.stop()
        HostOverrides.map = emptyMap()
    }

    /** This machine's Wi-Fi state: its own address, and a gateway of 127.0.0.1 or none. */
    private fun wifi(ip: String, gatewayLoopback: Boolean) {
        // Robolectric's WifiManager shadow supplies both the device's own address and the DHCP
        // gateway.
        val wm = shadowOf(app.getSystemService(WifiManager::class.java))
        wm.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName(ip)) })
        wm.setDhcpInfo(DhcpInfo().apply { gateway = if (gatewayLoopback) 0x0100007f else 0 })
    }

    /**
     * 100,000 bytes following the pattern i % 251, so any offset error shows as a content
     * mismatch.
     */
    private fun clip() = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100_000) { (it % 251).toByte() }) }

    @Test
    fun findsRendererByAddressFromItsDescription() {
        val device = runBlocking { service.discoverByIp("127.0.0.1") }
        // The name, address, control URL, event path and UDN are all read from the renderer's
        // description.
        assertEquals(DlnaDevice("Test TV", "127.0.0.1", "http://127.0.0.1:8899/ctl", "/evt", "uuid:stand-in-renderer-8899"), device)
    }

    @Test
    fun discoveryBroadcastsToTheOverrideAndProbesGatewayThenSubnet() {
        // Sends broadcast traffic to loopback so the socket below can receive it.
        HostOverrides.map = mapOf("255.255.255.255" to "127.0.0.1")
        // Binds the port the broadcast targets. The 5 s timeout makes receive fail rather than
        // hang.
        DatagramSocket(19876, InetAddress.getByName("127.0.0.1")).use { udp ->
            udp.soTimeout = 5000
            wifi("127.0.0.1", gatewayLoopback = true)
            // With a loopback gateway, discovery returns the renderer exactly once.
            assertEquals(listOf("Test TV"), runBlocking { service.discoverDevices() }.map { it.friendlyName })
            val packet = DatagramPacket(ByteArray(256), 256).also(udp::receive)
            // The broadcast payload names the DLNA_DISCOVER type and port 8899.
            assertEquals("""{"type":"DLNA_DISCOVER","port":8899}""", String(packet.data, 0, packet.length))
        }
        wifi("127.0.0.7", gatewayLoopback = false)
        assertEquals(listOf("127.0.0.1"), runBlocking { service.discoverDevices() }.map { it.ip })
    }

    @Test
    fun castsProxyUrlThenLocalFileThroughTheFileServer() {
        wifi("127.0.0.1", gatewayLoopback = false)
        val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The upstream answers every request with the 13 bytes "proxied bytes".
            createContext("/v") { ex -> ex.sendResponseHeaders(200, 13); ex.responseBody.use { it.write("proxied bytes".toByteArray()) } }
            start()
        }
        try {
            val device = runBlocking { service.discoverByIp("127.0.0.1") }!!
            assertTrue(runBlocking { service.castToDevice(device, "http://127.0.0.1:${upstream.address.port}/v", "Proxied") })
            // The renderer receives the file server's /dlna/stream URL, not the upstream URL.
            assertTrue(renderer.uri, renderer.uri.matches(Regex("http://127\\.0\\.0\\.1:\\d+/dlna/stream")))
            assertEquals("proxied bytes", String(renderer.fetched))
            // A second cast while the file server runs serves the new source.
            val file = clip()
            assertTrue(runBlocking { service.castToDevice(device, file.path, "Clip") })
            // The renderer fetched only the first 65,536 bytes of the 100,000-byte file, and they
            // match.
            assertArrayEquals(file.readBytes().copyOf(65536), renderer.fetched)
            assertEquals("PLAYING", renderer.transportState)
            assertEquals(file.path, service.connectedVideoSrc)
        } finally {
            upstream.stop(0)
        }
    }

    /** A local row's file:// URI (as LocalFileScanner stores it, escaped for a space) is served from its decoded path. */
    @Test
    fun castsALocalRowsFileUri() {
        wifi("127.0.0.1", gatewayLoopback = false)
        // A copy under a name with a space, so the URI carries %20.
        val file = File(clip().parentFile, "Harbor Talk.mp4").apply { writeBytes(clip().readBytes()) }
        val device = runBlocking { service.discoverByIp("127.0.0.1") }!!
        assertTrue(runBlocking { service.castToDevice(device, Uri.fromFile(file).toString(), "Harbor Talk") })
        assertArrayEquals(file.readBytes().copyOf(65536), renderer.fetched)
    }

    @Test
    fun seeksToTheStartPositionFollowsItAndStops() {
        wifi("127.0.0.1", gatewayLoopback = false)
        val device = runBlocking { service.discoverByIp("127.0.0.1") }!!
        // A start position of 3725 s, which is 1:02:05.
        assertTrue(runBlocking { service.castToDevice(device, clip().path, "Clip", positionSeconds = 3725) })
        // Allows up to 5 s of playback between the seek and the query.
        assertTrue(runBlocking { service.getPosition(device) } in 3725L..3730L)
        val stop = runBlocking { service.stopCasting(device) }
        assertTrue(stop.ok)
        assertTrue(stop.position in 3725L..3730L)
        assertEquals("STOPPED", renderer.transportState)
        // Stopping also shuts the file server and clears the connected device.
        assertFalse(service.fileServer.isRunning)
        assertNull(service.connectedDevice)
    }

    @Test
    fun refusedOrUnreachableRendererEndsInTheFailureMessage() {
        wifi("127.0.0.1", gatewayLoopback = false)
        val device = runBlocking { service.discoverByIp("127.0.0.1") }!!
        val status = mutableStateOf<String?>(null)
        val castingName = mutableStateOf<String?>("Test TV")
        // The file server can't read the file, so the renderer refuses the URI.
        runBlocking { service.castPanelCast(device, "/no/such/clip.mp4", status, castingName) }
        assertEquals(I18n.t("投屏失败，请检查 DLNA 设备"), status.value)
        assertNull(castingName.value)
        assertEquals("NO_MEDIA_PRESENT", renderer.transportState)
        assertNull(service.connectedDevice)

        // With the renderer closed, lookup returns null and a cast returns false.
        renderer.close()
        assertNull(runBlocking { service.discoverByIp("127.0.0.1") })
        assertFalse(runBlocking { service.castToDevice(device, clip().path, "Clip") })
    }
}

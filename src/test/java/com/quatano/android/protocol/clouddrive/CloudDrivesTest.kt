/*
 * Exercises each CloudDriveAdapter from CloudDriveRegistry, plus HwDriveService, against local
 * stub servers from stubs.clouddrive that all serve one temp folder. HostOverrides maps the
 * drives' public host names to a stub's local URL through the client's interceptor, so the
 * adapters run unchanged. A test starts its stub with serve and signs in the way that drive needs:
 * QR, OAuth code, SMS, or a captured token or cookie. It then builds a session whose callback
 * records rewritten configs in rotated, and browses and reads a byte range. tearDown closes the
 * stubs, clears the global override map and deletes the folder.
 */
package com.quatano.android.protocol.clouddrive

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.protocol.ProtocolProxyRouter
import com.quatano.android.protocol.RemoteProxyServer
import com.quatano.android.protocol.impl.HwDriveService
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.clouddrive.AliyunStandIn
import stubs.clouddrive.BaiduStandIn
import stubs.clouddrive.CmccStandIn
import stubs.clouddrive.DriveStandIn
import stubs.clouddrive.GuangYaPanStandIn
import stubs.clouddrive.HwDriveStandIn
import stubs.clouddrive.Pan115StandIn
import stubs.clouddrive.Pan123StandIn
import stubs.clouddrive.TianyiStandIn
import stubs.clouddrive.UnicomStandIn
import java.io.File
import java.nio.file.Files

/** Each drive through CloudDriveRegistry (as AppContainer builds it) against its stand-in: sign in, list, read a range. */
@RunWith(RobolectricTestRunner::class)
class CloudDrivesTest {
    /**
     * Movies/Film.mkv holds 5000 bytes, where the byte at offset n is n % 251, so any range can be
     * rebuilt from its offsets; for example, byte 300 is 49. notes.txt is the only other root
     * file.
     */
    private val dir = Files.createTempDirectory("drive").toFile().apply {
        File(this, "Movies").mkdir()
        File(this, "Movies/Film.mkv").writeBytes(ByteArray(5000) { (it % 251).toByte() })
        File(this, "notes.txt").writeText("x")
    }
    /**
     * The interceptor reads HostOverrides.map per request, so hosts added by serve after this
     * client is built still take effect.
     */
    private val http = OkHttpClient.Builder().addInterceptor(HostOverrides.interceptor).build()
    private val registry = CloudDriveRegistry(http)
    private val standIns = mutableListOf<DriveStandIn>()
    /**
     * Every config the session hands to its rotation callback is kept here, in order. Tests read
     * first() or last() to see what was persisted.
     */
    private val rotated = mutableListOf<Map<String, String>>()

    @After fun tearDown() { standIns.forEach { it.close() }; HostOverrides.map = emptyMap(); dir.deleteRecursively() }

    /**
     * Starts the stub and points each listed host at its URL. Earlier overrides are kept, so two
     * stubs can be served at once, and a later serve for the same host replaces its mapping.
     */
    private fun serve(s: DriveStandIn, vararg hosts: String) {
        standIns.add(s.start())
        HostOverrides.map = HostOverrides.map + hosts.associateWith { s.url }
    }

    /**
     * The callback receives each config the adapter rewrites, such as a refreshed access token or
     * a discovered apiHost, and records it in rotated.
     */
    private fun session(config: Map<String, String>) = registry.sessionFor("src", config) { rotated.add(it) }

    /** Lists the root, opens Movies, and reads bytes 100..199 of Movies/Film.mkv. */
    private fun browseAndRead(protocol: String, s: CloudDriveSession, rootId: String) = runBlocking {
        // listDir returns null on failure and leaves the reason in lastStatus, which error() then
        // reports as the test failure.
        val a = registry.adapter(protocol)!!
        val root = a.listDir(s, rootId) ?: error(a.lastStatus)
        assertEquals(listOf("Movies" to true, "notes.txt" to false), root.map { it.name to it.isDirectory }.sortedBy { it.first })
        // Movies must hold only Film.mkv, and single() also fails if anything else is listed.
        val film = (a.listDir(s, root.first { it.isDirectory }.id) ?: error(a.lastStatus)).single()
        assertEquals("Film.mkv" to 5000L, film.name to film.size)
        // The range 100..199 is inclusive, so 100 bytes come back. Expected index 0 is (0 + 100) %
        // 251 = 100.
        a.blockingOpenRange(s, film.id, 100, 199)!!.use { resp ->
            assertEquals(206, resp.code)
            assertArrayEquals(ByteArray(100) { ((it + 100) % 251).toByte() }, resp.body!!.bytes())
        }
        assertEquals(CloudDriveFailure.None, a.lastFailure)
    }

    @Test fun pan115SignsInByQr() = runBlocking {
        serve(Pan115StandIn(dir), "qrcodeapi.115.com", "passportapi.115.com", "webapi.115.com")
        val svc = registry.adapter("Pan115") as Pan115Service
        val qr = svc.createQrSession()!!
        assertTrue(svc.getQrImage(qr.uid)!!.isNotEmpty())
        // Three successive calls to getQrStatus must return 0, 1 and 2 in that order.
        assertEquals(listOf(0, 1, 2), List(3) { svc.getQrStatus(qr) })
        val s = session(Pan115Service.configToMap(svc.fetchCookie(qr, "115")!!))
        assertTrue(svc.testConnection(s))
        // The root id is "0" here and for Pan123. The other drives use "/", "root", "", or the
        // named constants TIANYI_ROOT_ID and CMCC_ROOT_ID.
        browseAndRead("Pan115", s, "0")
    }

    @Test fun pan123WithCapturedToken() = runBlocking {
        serve(Pan123StandIn(dir), "api.123278.com")
        val s = session(mapOf("accessToken" to Pan123StandIn.TOKEN))
        assertTrue(registry.adapter("Pan123")!!.testConnection(s))
        browseAndRead("Pan123", s, "0")
    }

    @Test fun tianyiWithLoginCookieReadsThroughTheHttpsLink() = runBlocking {
        serve(TianyiStandIn(dir), "cloud.189.cn", TianyiStandIn.DOWNLOAD_HOST)
        // mergeCookies keeps the first value of a repeated name and appends names it has not seen.
        // So a=1 wins over a=9, and b=2 is added at the end.
        val s = session(mapOf("cookie" to TianyiCloudService.mergeCookies("a=1; ${TianyiStandIn.COOKIE}", "b=2; a=9")))
        assertEquals("a=1; ${TianyiStandIn.COOKIE}; b=2", s.opt("cookie"))
        assertTrue(registry.adapter("Tianyi")!!.testConnection(s))
        browseAndRead("Tianyi", s, TianyiCloudService.TIANYI_ROOT_ID)
    }

    @Test fun baiduExchangesOAuthCode() = runBlocking {
        serve(BaiduStandIn(dir), "openapi.baidu.com", "pan.baidu.com")
        val svc = registry.adapter("Baidu") as BaiduNetdiskService
        val cfg = BaiduConfig()
        // exchangeCode fills cfg and reports success as a Boolean. configToMap then turns the
        // filled cfg into the session's map.
        assertTrue(svc.exchangeCode(cfg, BaiduStandIn.CODE))
        val s = session(configToMap(cfg))
        assertTrue(svc.testConnection(s))
        browseAndRead("Baidu", s, "/")
    }

    /** The code exchange, then a stale access token: the 401 is answered by one refresh, and the new token is persisted. */
    @Test fun aliyunExchangesCodeAndRefreshesOn401() = runBlocking {
        serve(AliyunStandIn(dir), "openapi.alipan.com")
        val svc = registry.adapter("Aliyun") as AliyunDriveService
        val cfg = AliyunDriveService.parseAliyunConfig(mapOf("clientId" to "app"))
        assertTrue(svc.exchangeCode(cfg, AliyunStandIn.CODE))
        // Adding accessToken after cfg replaces whatever token the exchange stored, so the first
        // request goes out with "stale".
        val s = session(cfg + ("accessToken" to "stale"))
        browseAndRead("Aliyun", s, "root")
        // The first config persisted after the refresh must carry the stub's new ACCESS token.
        assertEquals(AliyunStandIn.ACCESS, rotated.first()["accessToken"])
    }

    /** SMS sign-in in order; a download with a stale token refreshes it and writes it back; a folder of several pages is listed whole. */
    @Test fun guangYaPanSignsInBySms() = runBlocking {
        serve(GuangYaPanStandIn(dir), "account.guangyapan.com", "api.guangyapan.com")
        val svc = registry.adapter("GuangYaPan") as GuangYaPanService
        val cfg = parseGuangYaPanConfig(mapOf("phoneNumber" to "13800000000"))
        // && stops at the first false, so a failed send skips verification and signin, and the
        // assertion fails.
        assertTrue(svc.sendSmsCode(cfg) && svc.verifySmsCode(cfg, GuangYaPanStandIn.SMS_CODE) && svc.signin(cfg))
        val s = session(svc.configToMap(cfg))
        assertTrue(svc.testConnection(s))
        browseAndRead("GuangYaPan", s, "")
        // config is replaceable on the session. Only accessToken changes here, and every other key
        // that signin produced stays.
        s.config = s.config + ("accessToken" to "stale")
        // A one-byte range (0..0) is opened only to trigger the refresh, and the response is
        // closed unread.
        svc.blockingOpenRange(s, "2", 0, 0)!!.close()
        // The refreshed token is written back into this session's own config, not only handed to
        // the callback.
        assertEquals(GuangYaPanStandIn.ACCESS, s.opt("accessToken"))
        // A folder of more than one page (100 entries) is listed whole.
        val many = Files.createTempDirectory("many").toFile().apply { repeat(150) { File(this, "e$it.mkv").writeText("x") } }
        // Only the API host is remapped, this time to a stub serving 150 files. The account host
        // keeps its earlier mapping.
        serve(GuangYaPanStandIn(many), "api.guangyapan.com")
        // 150 distinct names show that paging past the first 100 entries neither drops nor repeats
        // any.
        assertEquals(150, svc.listDir(s, "")!!.map { it.name }.toSet().size)
    }

    @Test fun cmccFindsItsApiHostByRoute() = runBlocking {
        serve(CmccStandIn(dir), "user-njs.yun.139.com")
        val s = session(mapOf("authorization" to "Basic ${CmccStandIn.AUTH}"))
        assertTrue(registry.adapter("CMCC")!!.testConnection(s))
        // testConnection finds the API host and persists it through the callback. The last rotated
        // config must hold the stub URL followed by /hcy.
        assertEquals("${standIns[0].url}/hcy", rotated.last()["apiHost"])
        // cmccAccountOf reads the account back from the config the session now holds.
        assertEquals("13800000000", cmccAccountOf(parseCmccConfig(s.config)))
        browseAndRead("CMCC", s, CMCC_ROOT_ID)
    }

    @Test fun unicomRefreshesItsCapturedToken() = runBlocking {
        serve(UnicomStandIn(dir), "panservice.mail.wo.cn")
        // Only the refresh token is accepted, so the first listing must refresh before it can
        // succeed.
        val s = session(mapOf("accessToken" to "stale", "refreshToken" to UnicomStandIn.REFRESH))
        browseAndRead("Unicom", s, "")
        assertEquals(UnicomStandIn.ACCESS, rotated.first()["accessToken"])
    }

    /** Refused logins read as such: by HTTP status (115), by body code (123), by res_code (Tianyi), by a refused refresh (Unicom). */
    @Test fun refusedLoginsReportAuthExpired() = runBlocking {
        // Each triple holds a stub, the host to remap and a config the stub refuses. It is paired
        // with the registry's protocol name.
        val cases = listOf(
            Triple(Pan115StandIn(dir), "webapi.115.com", mapOf("uid" to "u115", "cid" to "c115", "seid" to "old")) to "Pan115",
            Triple(Pan123StandIn(dir), "api.123278.com", mapOf("accessToken" to "old")) to "Pan123",
            Triple(TianyiStandIn(dir), "cloud.189.cn", mapOf("cookie" to "COOKIE_LOGIN_USER=old")) to "Tianyi",
            Triple(UnicomStandIn(dir), "panservice.mail.wo.cn", mapOf("accessToken" to "old", "refreshToken" to "old")) to "Unicom",
        )
        for ((case, protocol) in cases) {
            // Overrides from earlier cases stay in the map, and the four hosts differ, so each
            // case reaches only its own stub.
            serve(case.first, case.second)
            val a = registry.adapter(protocol)!!
            val s = CloudDriveSession(case.third)
            // The open must return null and set lastFailure to AuthExpired, which the proxy turns
            // into 401.
            assertNull(protocol, a.blockingOpenRange(s, "2", 0, 9))
            assertEquals(protocol, CloudDriveFailure.AuthExpired, a.lastFailure)
            // testConnection with the same refused config must also report false.
            assertFalse(protocol, a.testConnection(s))
        }
    }

    @Test fun huaweiExchangesCodeListsAndReads() = runBlocking {
        serve(HwDriveStandIn(dir), "oauth-login.cloud.huawei.com", "driveapis.cloud.huawei.com.cn")
        // HwDriveService is built directly rather than through the registry, and works on its own
        // Config value instead of a session.
        val svc = HwDriveService(http)
        val sess = HwDriveService.Config(clientId = "app", clientSecret = "sec", redirectUri = "https://app/cb")
        // The redirect URI must appear percent-encoded as a query parameter value.
        assertTrue(svc.buildAuthorizeUrl(sess, "st").contains("redirect_uri=https%3A%2F%2Fapp%2Fcb"))
        // exchangeCode returns a new Config holding the access token, which is used for the
        // listing and reading below.
        val cfg = svc.exchangeCode(sess, HwDriveStandIn.CODE)
        assertEquals(HwDriveStandIn.ACCESS, cfg.accessToken)
        val movies = svc.listDir(cfg, "").first { it.isDirectory }
        assertEquals(listOf("Film.mkv"), svc.scanRecursive(cfg, "").map { it.name })
        val film = svc.listDir(cfg, movies.id).single()
        // The old token with an expiry far in the past must still lead to a successful read. Start
        // 4990 with end -1 reads to the end of the file, so 10 bytes come back, the first being
        // 4990 % 251 = 221.
        svc.blockingOpenRange(cfg.copy(accessToken = "old", expiresAt = 1), film.id, 4990, -1)!!.use {
            assertArrayEquals(ByteArray(10) { ((it + 4990) % 251).toByte() }, it.body!!.bytes())
        }
        // A refused token makes listDir throw, so runCatching catches a failure. The registry
        // adapters instead return null.
        assertTrue(runCatching { svc.listDir(cfg.copy(accessToken = "bad"), "") }.isFailure)
    }

    /** A cloud file and a Huawei file through the local proxy URL, on routes built as SourceManager builds them; a refused Huawei token answers 401. */
    @Test fun cloudAndHuaweiFilesPlayThroughTheProxy() {
        serve(Pan123StandIn(dir), "api.123278.com")
        // Only the API host is mapped, because the Huawei route below carries a ready access token
        // and needs no sign-in.
        serve(HwDriveStandIn(dir), "driveapis.cloud.huawei.com.cn")
        val router = ProtocolProxyRouter(RemoteProxyServer(http))
        // The cloud route gets its adapter and a session from the registry, with empty host, port,
        // credentials and root.
        val cloud = RemoteProxyServer.Route(MediaSourceType.PAN123, "", 0, "", "", "", cloudProtocol = "Pan123",
            cloudAdapter = registry.adapter("Pan123"), cloudSession = session(mapOf("accessToken" to Pan123StandIn.TOKEN)))
        // The Huawei route puts its API base URL in host and the access token in accessToken, and
        // has no session.
        val hw = RemoteProxyServer.Route(MediaSourceType.HUAWEI_DRIVE, "https://driveapis.cloud.huawei.com.cn", 0, "", "", "",
            accessToken = HwDriveStandIn.ACCESS)
        try {
            // hw-old reuses the Huawei route with a refused token, which must end in 401 rather
            // than a range.
            for ((sourceId, route) in listOf("p123" to cloud, "hw" to hw, "hw-old" to hw.copy(accessToken = "old"))) {
                val req = Request.Builder().url(router.streamUrl(sourceId, route, "2", 5000)).header("Range", "bytes=100-199").build()
                http.newCall(req).execute().use {
                    // return@use leaves only this iteration's block, so the loop continues.
                    if (sourceId == "hw-old") return@use assertEquals(401, it.code)
                    assertEquals(sourceId, "bytes 100-199/5000", it.header("Content-Range"))
                    assertArrayEquals(ByteArray(100) { i -> ((i + 100) % 251).toByte() }, it.body!!.bytes())
                }
            }
            // A start equal to the 5000-byte size lies past the last byte, 4999, so the proxy
            // answers 416 for a cloud route as well.
            val past = Request.Builder().url(router.streamUrl("p123", cloud, "2", 5000)).header("Range", "bytes=5000-").build()
            http.newCall(past).execute().use { assertEquals(416, it.code) }
        } finally {
            // The proxy is stopped in finally, even when an assertion fails, because this class
            // has no @After for a router.
            router.stop()
        }
    }
}

/*
 * Scans a WEBDAV protocol source served by ProtocolPeers, which the class starts once before its
 * tests and stops after them. The test puts files under the peers' data folder and confirms the
 * source through the SourceManager that AppParts builds. It waits for the rows with AppParts.rows,
 * fetches a byte range through the URL from resolveStreamUrl, then rescans with progress stored on
 * the row.
 */
package com.quatano.android.data.source

import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.protocol.ProtocolPeers
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A protocol source (WebDAV, real peer) scanned through SourceManager as AppContainer joins it. */
@RunWith(RobolectricTestRunner::class)
class ProtocolScanTest {
    companion object {
        /**
         * Both are static so that the peers start once before all tests of the class and stop once
         * after them.
         */
        @BeforeClass @JvmStatic fun startPeers() = ProtocolPeers.start()
        @AfterClass @JvmStatic fun stopPeers() = ProtocolPeers.stop()
    }

    /** NAS system folders are skipped; the row plays through the proxy; a rescan replaces the rows and keeps the progress. */
    @Test
    fun protocolScanSkipsSystemFoldersPlaysThroughTheProxyAndKeepsProgress() = AppParts().use { parts ->
        for (skipped in listOf("@eaDir/thumb.mkv", "#recycle/old.mkv", ".cache/x.mkv")) {
            // Each file lies under a folder the scan must skip, so the only row expected is the
            // peers' own clip.
            File(ProtocolPeers.data, skipped).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        }
        val sm = parts.sourceManager()
        val dav = "http://127.0.0.1:${ProtocolPeers.davPort}"
        sm.confirmProtocolSource(ProtocolSourceConfig("NAS", "WEBDAV", dav, user = ProtocolPeers.USER, pass = ProtocolPeers.PASS))
        val id = sm.protocolConfigs().single().sourceId
        // The wait is over only when rows exist and isScanning is false, so the list is complete
        // before single() is called.
        val row = parts.rows(id) { it.isNotEmpty() && !sm.isScanning.value }.single()
        assertEquals(Triple("my clip", "Movies/my clip.mkv", true), Triple(row.title, row.filePath, row.isServer))
        // A Range request for bytes 70000-70099 through the resolved URL must get 206 and exactly
        // those 100 bytes of the clip.
        val (code, bytes) = parts.get(sm.resolveStreamUrl(id, row.videoSrc), "bytes=70000-70099")
        assertEquals(206, code)
        assertArrayEquals(ProtocolPeers.CLIP.copyOfRange(70000, 70100), bytes)

        // Progress 5000 is stored on the row before the rescan.
        runBlocking { parts.repo.upsert(row.copy(progress = 5000)) }
        sm.scanSource(id)
        val again = parts.rows(id) { !sm.isScanning.value }.single()
        // The rescan writes the row under a new id but carries progress 5000 over to the row with
        // the same videoSrc.
        assertNotEquals(row.id, again.id)
        assertEquals(row.videoSrc to 5000L, again.videoSrc to again.progress)
    }
}

/*
 * Uses the TmdbScraper that AppParts builds against its Backend catalogue. The first test searches
 * by title and year, fetches the detail of the hit, checks that a missing id gives null and lists
 * a cast member's films. The second caps the backend's scrape quota so that a search throws, then
 * runs a local scan of one file. This shows that ScanManager records the exhausted quota in its
 * flag and still saves the row. tearDown closes the parts, which settles writes and stops their
 * servers.
 */
package com.quatano.android.data.metadata

import com.quatano.android.data.scan.LocalFileScanner
import com.quatano.android.data.scan.ScanManager
import com.quatano.android.data.source.AppParts
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scraper against the backend stand-in's catalogue: a manual match, a person's films, the quota. */
@RunWith(RobolectricTestRunner::class)
class TmdbScraperTest {
    private val parts = AppParts()
    private val tmdb = parts.tmdb

    @After fun tearDown() = parts.close()

    @Test
    fun manualMatchAndPersonCredits() = runBlocking {
        val hits = tmdb.searchList("lighthouse keeper", "2012")
        assertEquals(listOf(9001L to "The Lighthouse Keeper"), hits.map { it.tmdbId to it.title })
        val detail = tmdb.fetchDetailByTmdb(hits[0].tmdbId, hits[0].mediaType)!!
        assertEquals(listOf("tt9000001", "2012", "112"), listOf(detail.imdbId, detail.year, "${detail.runtimeMinutes}"))
        assertEquals(listOf("Ann Lee" to "Vera", "Tom Reed" to "The Captain"), detail.cast.map { it.name to it.character })
        // An id the catalogue lacks gives null rather than an exception.
        assertEquals(null, tmdb.fetchDetailByTmdb(9003, "movie"))
        // The first cast member's person id gives both of that person's films, each with the role
        // played.
        assertEquals(listOf("The Lighthouse Keeper" to "Vera", "Paper River" to "Mia"),
            tmdb.fetchPersonCredits(detail.cast[0].personId).map { it.title to it.characterOrJob })
    }

    /** A used-up quota raises QuotaExhaustedException; a scan then latches it and still stores its rows, unscraped. */
    @Test
    fun usedUpQuotaRaisesAndLatchesTheScan() = runBlocking {
        // With a limit of 1 the first search uses up the quota and the second throws.
        parts.backend.scrape.limit = 1
        assertEquals(1, tmdb.searchList("Paper River", null).size)
        assertThrows(QuotaExhaustedException::class.java) { runBlocking { tmdb.searchList("Harbor Lights", null) } }

        File(parts.app.filesDir, "Paper.River.2015.mkv").writeBytes(ByteArray(10))
        val scan = ScanManager(localScanner = LocalFileScanner(parts.app), repository = parts.repo, tmdb = tmdb)
        // The scan returns 1 for the one file; its row keeps the file name without extension as
        // title, since no scrape ran.
        assertEquals(1, scan.scanLocal())
        assertTrue(scan.scrapeQuotaExhausted.value)
        assertEquals(listOf("Paper.River.2015"), parts.repo.observeBySourceId("local").first().map { it.title })
    }
}

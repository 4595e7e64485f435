/*
 * Exercises VideoDao and RoomVideoRepository over the process-wide AppDatabase, starting each test
 * from empty tables. Rows are written with upsert or upsertAll and read back through observe flows
 * taken once with first(), counts and single-row lookups, so the assertions check each query's
 * filter and order. The second test also follows one row through progress sharing, the switch to a
 * local file, the IPTV state update and the three kinds of clear, ending with an empty table.
 */
package com.quatano.android.data.db

import com.quatano.android.data.repository.RoomVideoRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checked-in AppDatabase_Impl / VideoDao_Impl run: rows go in and come back through the library queries. */
@RunWith(RobolectricTestRunner::class)
class VideoDaoTest {
    // The database is one per process, as in the app: start each test from empty tables.
    @Before
    fun clearTables() = runBlocking { withContext(Dispatchers.IO) { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() } }

    @Test
    fun insertsAndReadsBackThroughLibraryQueries() = runBlocking {
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).videoDao()
        dao.upsert(VideoEntity(title = "Local One", videoSrc = "/sdcard/a.mp4", sourceId = "local", addedTime = 1))
        dao.upsert(VideoEntity(title = "Server Two", videoSrc = "http://srv/b", sourceId = "emby-1", isServer = true, addedTime = 2))

        // The expected order puts the higher addedTime first, 2 before 1; the sourceId query
        // returns only the emby-1 row.
        assertEquals(listOf("Server Two", "Local One"), dao.observeAll().first().map { it.title })
        assertEquals(listOf("Server Two"), dao.observeBySourceId("emby-1").first().map { it.title })
        // Of the two rows only the local, non-server one is counted.
        assertEquals(1, dao.countLocal())
    }

    /** The library through RoomVideoRepository: per-source counts, the IPTV/source query, clears, progress and switch to local. */
    @Test
    fun repositoryCountsClearsAndSwitchesToLocal() = runBlocking {
        val repo = RoomVideoRepository(AppDatabase.getInstance(RuntimeEnvironment.getApplication()).videoDao())
        repo.upsertAll(listOf(
            VideoEntity(title = "L", videoSrc = "/sdcard/l.mp4", sourceId = "local", addedTime = 1),
            VideoEntity(title = "S1", videoSrc = "http://srv/1", sourceId = "emby-2", isServer = true, addedTime = 2, doubanId = "tt1", progress = 100),
            VideoEntity(title = "S2", videoSrc = "http://srv/2", sourceId = "emby-2", isServer = true, addedTime = 3, doubanId = "tt1", progress = 900),
            VideoEntity(title = "TV", videoSrc = "http://tv/1", category = "IPTV", iptvSource = "http://tv/a.m3u", addedTime = 4),
        ))
        // The IPTV row has no sourceId, so its count lands under the empty key: local 1, emby-2 2,
        // empty 1.
        assertEquals(mapOf("local" to 1, "emby-2" to 2, "" to 1), repo.observeSourceCounts().first().associate { it.sourceId to it.cnt })
        // The query returns the IPTV row and both emby-2 rows, ordered by addedTime 4, 3, 2.
        assertEquals(listOf("TV", "S2", "S1"), repo.observeBySource("IPTV", "emby-2").first().map { it.title })
        assertEquals("S2", repo.getSharedProgressRow("http://none", "tt1")?.title)

        val s1 = repo.observeBySourceId("emby-2").first().first { it.title == "S1" }
        // The switch replaces S1's videoSrc and size with the local file's and leaves its progress
        // of 100 in place.
        repo.switchVideoSourceToLocal(s1.id, "/sdcard/dl/1.mkv", 4096)
        val switched = repo.getById(s1.id)!!
        assertEquals(Triple("/sdcard/dl/1.mkv", 4096L, 100L), Triple(switched.videoSrc, switched.size, switched.progress))

        repo.updateIptvState("http://tv/1", "ok", 42)
        assertEquals("ok" to 42, repo.observeIptv().first().single().let { it.checkState to it.rttMs })
        // Together the clears remove every row: emby-2's two by source, the local one, and the
        // IPTV one by its playlist URL.
        repo.clearServer("emby-2"); repo.clearLocal(); repo.clearIptvBySource("http://tv/a.m3u")
        assertEquals(emptyList<VideoEntity>(), repo.observeAll().first())
    }
}

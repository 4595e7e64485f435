package com.quatano.android.data.db

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checked-in AppDatabase_Impl / VideoDao_Impl run: rows go in and come back through the library queries. */
@RunWith(RobolectricTestRunner::class)
class VideoDaoTest {
    @Test
    fun insertsAndReadsBackThroughLibraryQueries() = runBlocking {
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).videoDao()
        dao.upsert(VideoEntity(title = "Local One", videoSrc = "/sdcard/a.mp4", sourceId = "local", addedTime = 1))
        dao.upsert(VideoEntity(title = "Server Two", videoSrc = "http://srv/b", sourceId = "emby-1", isServer = true, addedTime = 2))

        assertEquals(listOf("Server Two", "Local One"), dao.observeAll().first().map { it.title })
        assertEquals(listOf("Server Two"), dao.observeBySourceId("emby-1").first().map { it.title })
        assertEquals(1, dao.countLocal())
    }
}

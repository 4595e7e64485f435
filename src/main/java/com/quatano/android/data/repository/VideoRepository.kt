/*
 * Declares the video-library operations the rest of the app depends on, keeping callers apart from
 * any storage class. Reads come in two forms: Flow streams to collect, and suspend one-shot
 * lookups. Writes and deletes are suspend functions that need a coroutine. Playback progress can
 * be keyed either by Douban id or by video source. IPTV rows have their own observe, clear and
 * check-state methods.
 */
package com.quatano.android.data.repository

import com.quatano.android.data.db.SourceCount
import com.quatano.android.data.db.VideoEntity
import kotlinx.coroutines.flow.Flow

/** Repository contract over the video library. */
interface VideoRepository {
    fun observeAll(): Flow<List<VideoEntity>>
    fun observeByServer(isServer: Boolean): Flow<List<VideoEntity>>
    fun observeBySource(category: String, sourceId: String): Flow<List<VideoEntity>>
    fun observeBySourceId(sourceId: String): Flow<List<VideoEntity>>
    fun observeById(id: Long): Flow<VideoEntity?>

    suspend fun getById(id: Long): VideoEntity?
    suspend fun upsert(entity: VideoEntity): Long
    suspend fun upsertAll(entities: List<VideoEntity>)
    suspend fun deleteById(id: Long)
    suspend fun deleteBySource(sourceId: String)
    suspend fun clearLocal()
    /**
     * Unlike clearLocal, this is limited to one sourceId.
     */
    suspend fun clearServer(sourceId: String)
    suspend fun countLocal(): Int
    /** Rewrites every row carrying [oldId] to [newId]. */
    suspend fun migrateSourceId(oldId: String, newId: String)

    /**
     * This progress writer is keyed by Douban id, and the next one by video source.
     * getSharedProgressRow takes both keys.
     */
    suspend fun updateProgressByDoubanId(doubanId: String, progressMs: Long, watchedAt: Long)
    suspend fun updateProgressBySrc(videoSrc: String, progressMs: Long, watchedAt: Long)
    suspend fun getSharedProgressRow(videoSrc: String, doubanId: String): VideoEntity?

    /** Switches a card from a remote source to its downloaded local file. */
    suspend fun switchVideoSourceToLocal(videoId: Long, localUri: String, sizeBytes: Long)

    fun observeSourceCounts(): Flow<List<SourceCount>>

    fun observeIptv(): Flow<List<VideoEntity>>
    suspend fun clearIptv()
    suspend fun clearIptvBySource(sourceUrl: String)
    suspend fun updateIptvState(streamUrl: String, checkState: String, rttMs: Int)
}

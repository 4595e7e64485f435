/*
 * Implements VideoRepository by forwarding every call to the injected VideoDao with the same
 * arguments and returning its result unchanged. The DAO reference is the only state here.
 * Ordering, transactions and threading all come from the DAO. Flow methods hand back the DAO's
 * streams directly, and this class adds no dispatcher switch to the suspend methods.
 */
package com.quatano.android.data.repository

import com.quatano.android.data.db.SourceCount
import com.quatano.android.data.db.VideoDao
import com.quatano.android.data.db.VideoEntity
import kotlinx.coroutines.flow.Flow

/** Thin pass-through over [VideoDao]. */
class RoomVideoRepository(private val videoDao: VideoDao) : VideoRepository {

    /**
     * Callers get the DAO's Flow itself, with no mapping, filtering or buffering added here.
     */
    override fun observeAll(): Flow<List<VideoEntity>> = videoDao.observeAll()
    override fun observeByServer(isServer: Boolean): Flow<List<VideoEntity>> = videoDao.observeByServer(isServer)
    override fun observeBySource(category: String, sourceId: String): Flow<List<VideoEntity>> =
        videoDao.observeBySource(category, sourceId)
    override fun observeBySourceId(sourceId: String): Flow<List<VideoEntity>> = videoDao.observeBySourceId(sourceId)
    /**
     * The nullable element type comes from the DAO, so collectors must handle null for an id with
     * no row.
     */
    override fun observeById(id: Long): Flow<VideoEntity?> = videoDao.observeById(id)

    override suspend fun getById(id: Long): VideoEntity? = videoDao.getById(id)
    /**
     * The Long returned by the DAO is passed straight back to the caller.
     */
    override suspend fun upsert(entity: VideoEntity): Long = videoDao.upsert(entity)
    override suspend fun upsertAll(entities: List<VideoEntity>) = videoDao.upsertAll(entities)
    override suspend fun deleteById(id: Long) = videoDao.deleteById(id)
    override suspend fun deleteBySource(sourceId: String) = videoDao.deleteBySource(sourceId)
    override suspend fun clearLocal() = videoDao.clearLocal()
    override suspend fun clearServer(sourceId: String) = videoDao.clearServer(sourceId)
    override suspend fun countLocal(): Int = videoDao.countLocal()
    /**
     * Any atomicity across the rewritten rows depends on the DAO.
     */
    override suspend fun migrateSourceId(oldId: String, newId: String) = videoDao.migrateSourceId(oldId, newId)

    override suspend fun updateProgressByDoubanId(doubanId: String, progressMs: Long, watchedAt: Long) =
        videoDao.updateProgressByDoubanId(doubanId, progressMs, watchedAt)
    override suspend fun updateProgressBySrc(videoSrc: String, progressMs: Long, watchedAt: Long) =
        videoDao.updateProgressBySrc(videoSrc, progressMs, watchedAt)
    /**
     * The argument order matches the DAO's (videoSrc, doubanId). Both are String, so swapping them
     * at a call site would still compile.
     */
    override suspend fun getSharedProgressRow(videoSrc: String, doubanId: String): VideoEntity? =
        videoDao.getSharedProgressRow(videoSrc, doubanId)

    /**
     * localUri and sizeBytes are passed through exactly as given.
     */
    override suspend fun switchVideoSourceToLocal(videoId: Long, localUri: String, sizeBytes: Long) =
        videoDao.switchVideoSourceToLocal(videoId, localUri, sizeBytes)

    override fun observeSourceCounts(): Flow<List<SourceCount>> = videoDao.observeSourceCounts()

    override fun observeIptv(): Flow<List<VideoEntity>> = videoDao.observeIptv()
    override suspend fun clearIptv() = videoDao.clearIptv()
    override suspend fun clearIptvBySource(sourceUrl: String) = videoDao.clearIptvBySource(sourceUrl)
    /**
     * checkState is a plain String here, so any limit on its values is set by the DAO or its
     * callers.
     */
    override suspend fun updateIptvState(streamUrl: String, checkState: String, rttMs: Int) =
        videoDao.updateIptvState(streamUrl, checkState, rttMs)
}

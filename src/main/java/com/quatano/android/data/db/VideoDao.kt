/*
 * Declares the Room queries on video_list. Functions returning Flow re-emit their whole result
 * whenever the table changes, and suspend functions do one-shot reads and writes. Rows are grouped
 * by sourceId ('local' for local files), by category 'IPTV' for channels, and by the isServer
 * flag. Playback progress is shared across rows that have the same videoSrc or a non-empty
 * doubanId.
 */
package com.quatano.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Room generates this interface's implementation; callers obtain it through
 * AppDatabase.videoDao().
 */
@Dao
interface VideoDao {

    /**
     * The newest addedTime comes first.
     */
    @Query("SELECT * FROM video_list ORDER BY addedTime DESC")
    fun observeAll(): Flow<List<VideoEntity>>

    /**
     * This counts rows by sourceId alone, while clearLocal also requires isServer = 0, so the
     * count can include rows that clearLocal keeps.
     */
    @Query("SELECT COUNT(*) FROM video_list WHERE sourceId = 'local' ")
    suspend fun countLocal(): Int

    /**
     * REPLACE deletes any conflicting row and inserts the given entity whole. Its progress and
     * lastWatchedAt therefore overwrite the stored ones, even when they are older. The return
     * value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: VideoEntity): Long

    /**
     * Room runs the whole list in one transaction, with the same REPLACE rule for each item; an
     * empty list changes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<VideoEntity>)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM video_list WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): VideoEntity?

    /** 按 videoSrc 或 doubanId 匹配已有行（取进度最大的一行） */
    @Query("SELECT * FROM video_list WHERE (videoSrc = :videoSrc OR (:doubanId != '' AND doubanId = :doubanId)) AND progress > 0 ORDER BY progress DESC LIMIT 1")
    suspend fun getSharedProgressRow(videoSrc: String, doubanId: String): VideoEntity?

    @Query("SELECT * FROM video_list WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<VideoEntity?>

    /**
     * Deleting an id that is absent does nothing.
     */
    @Query("DELETE FROM video_list WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Deletes only rows that meet both tests, so a server row tagged 'local' survives.
     */
    @Query("DELETE FROM video_list WHERE isServer = 0 AND sourceId = 'local' ")
    suspend fun clearLocal()

    // ── IPTV ─────────────────────────────────────────────────────

    /** 按 streamUrl 更新 IPTV 检测状态和响应时间 */
    @Query("UPDATE video_list SET checkState = :checkState, rttMs = :rttMs WHERE videoSrc = :streamUrl AND category = 'IPTV'")
    suspend fun updateIptvState(streamUrl: String, checkState: String, rttMs: Int)

    /**
     * Channels are sorted by ascending id rather than by addedTime, unlike the other list
     * observers.
     */
    @Query("SELECT * FROM video_list WHERE category = 'IPTV' ORDER BY id ASC")
    fun observeIptv(): Flow<List<VideoEntity>>

    /**
     * Removes every IPTV row, including ones with progress. clearIptvBySource limits the delete to
     * one source.
     */
    @Query("DELETE FROM video_list WHERE category = 'IPTV'")
    suspend fun clearIptv()

    /** 按来源 URL 清除某个源的频道 */
    @Query("DELETE FROM video_list WHERE category = 'IPTV' AND iptvSource = :sourceUrl")
    suspend fun clearIptvBySource(sourceUrl: String)

    // ── 按来源查询 ──────────────────────────────────

    /** 按 category 或 sourceId 查询 */
    @Query("SELECT * FROM video_list WHERE category = :category OR sourceId = :sourceId ORDER BY addedTime DESC")
    fun observeBySource(category: String, sourceId: String): Flow<List<VideoEntity>>

    /** 按 sourceId 查询 */
    @Query("SELECT * FROM video_list WHERE sourceId = :sourceId ORDER BY addedTime DESC")
    fun observeBySourceId(sourceId: String): Flow<List<VideoEntity>>

    /** 按 isServer 查询 */
    @Query("SELECT * FROM video_list WHERE isServer = :isServer ORDER BY addedTime DESC")
    fun observeByServer(isServer: Boolean): Flow<List<VideoEntity>>

    /** 按 sourceId 分组统计条目数 */
    @Query("SELECT sourceId, COUNT(*) AS cnt FROM video_list GROUP BY sourceId")
    fun observeSourceCounts(): Flow<List<SourceCount>>

    /** 按 sourceId 清除某个服务器的条目 */
    @Query("DELETE FROM video_list WHERE sourceId = :sourceId AND isServer = 1")
    suspend fun clearServer(sourceId: String)

    /** 按 sourceId 删除全部条目 */
    @Query("DELETE FROM video_list WHERE sourceId = :sourceId")
    suspend fun deleteBySource(sourceId: String)

    /** 把 oldId 的记录迁移到 newId */
    @Query("UPDATE video_list SET sourceId = :newId WHERE sourceId = :oldId")
    suspend fun migrateSourceId(oldId: String, newId: String)

    // ── 继续看版块 ──────────────────────────────────────────

    /** 按 videoSrc 更新进度 */
    @Query("UPDATE video_list SET progress = :progressMs, lastWatchedAt = :watchedAt WHERE videoSrc = :videoSrc")
    suspend fun updateProgressBySrc(videoSrc: String, progressMs: Long, watchedAt: Long)

    /** 按 doubanId 更新进度 */
    @Query("UPDATE video_list SET progress = :progressMs, lastWatchedAt = :watchedAt WHERE doubanId = :doubanId AND doubanId != ''")
    suspend fun updateProgressByDoubanId(doubanId: String, progressMs: Long, watchedAt: Long)

    /** 更新 videoSrc 指向本地文件（保留进度和时间戳） */
    @Query("UPDATE video_list SET videoSrc = :localUri, size = :sizeBytes WHERE id = :videoId")
    suspend fun switchVideoSourceToLocal(videoId: Long, localUri: String, sizeBytes: Long)
}

package com.quatano.android.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDao {

    /**
     * Room re-emits this Flow whenever video_list changes, so every write to the table produces a
     * new full list.
     */
    @Query("SELECT * FROM video_list ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<VideoEntity>>

    @Query("SELECT COUNT(*) FROM video_list WHERE category = 'local'")
    suspend fun countLocal(): Int

    /**
     * REPLACE deletes the conflicting row and inserts this one. Every column, including progress
     * and lastWatchedAt, therefore takes the passed entity's values. Returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: VideoEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<VideoEntity>)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM video_list WHERE id = :id")
    suspend fun getById(id: Long): VideoEntity?

    /** 按 videoSrc 或 doubanId 匹配已有行 */
    @Query("SELECT * FROM video_list WHERE (videoSrc = :videoSrc AND videoSrc != '') OR (doubanId = :doubanId AND doubanId != '') LIMIT 1")
    suspend fun getSharedProgressRow(videoSrc: String, doubanId: String): VideoEntity?

    @Query("SELECT * FROM video_list WHERE id = :id")
    fun observeById(id: Long): Flow<VideoEntity?>

    @Query("DELETE FROM video_list WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Deletes local rows together with their progress and lastWatchedAt.
     */
    @Query("DELETE FROM video_list WHERE category = 'local'")
    suspend fun clearLocal()

    // ── IPTV ─────────────────────────────────────────────────────

    /** 按 streamUrl 更新 IPTV 检测状态和响应时间 */
    @Query("UPDATE video_list SET checkState = :checkState, rttMs = :rttMs WHERE category = 'iptv' AND videoSrc = :streamUrl")
    suspend fun updateIptvState(streamUrl: String, checkState: String, rttMs: Int)

    @Query("SELECT * FROM video_list WHERE category = 'iptv' ORDER BY iptvScore DESC, name ASC")
    fun observeIptv(): Flow<List<VideoEntity>>

    /**
     * Removes every IPTV row, including ones with progress. clearIptvBySource, by contrast, keeps
     * rows whose progress is non-zero.
     */
    @Query("DELETE FROM video_list WHERE category = 'iptv'")
    suspend fun clearIptv()

    /** 按来源 URL 清除某个源的频道 */
    @Query("DELETE FROM video_list WHERE category = 'iptv' AND iptvSource = :sourceUrl AND progress = 0")
    suspend fun clearIptvBySource(sourceUrl: String)

    // ── 按来源查询 ──────────────────────────────────

    /** 按 category + sourceId 查询 */
    @Query("SELECT * FROM video_list WHERE category = :category AND sourceId = :sourceId ORDER BY name ASC")
    fun observeBySource(category: String, sourceId: String): Flow<List<VideoEntity>>

    /** 按 sourceId 查询（category 为 server 或 iptv） */
    @Query("SELECT * FROM video_list WHERE sourceId = :sourceId AND category IN ('server','iptv') ORDER BY name ASC")
    fun observeBySourceId(sourceId: String): Flow<List<VideoEntity>>

    /** 按 isServer 查询 */
    @Query("SELECT * FROM video_list WHERE isServer = :isServer ORDER BY name ASC")
    fun observeByServer(isServer: Boolean): Flow<List<VideoEntity>>

    /** 按 sourceId 分组统计条目数 */
    @Query("""
        SELECT sourceId, COUNT(*) as cnt FROM video_list
        WHERE category = 'server' AND sourceId != '' AND lastWatchedAt != 0
        GROUP BY sourceId ORDER BY cnt DESC
    """)
    /**
     * Counts only watched server rows with a non-empty sourceId. A source with no watched rows is
     * missing from the list rather than reported as 0.
     */
    fun observeSourceCounts(): Flow<List<SourceCount>>

    /** 按 sourceId 清除某个服务器的条目（保留有观看记录的） */
    @Query("DELETE FROM video_list WHERE sourceId = :sourceId AND lastWatchedAt = 0")
    suspend fun clearServer(sourceId: String)

    /** 按 sourceId 删除全部条目 */
    @Query("DELETE FROM video_list WHERE sourceId = :sourceId")
    suspend fun deleteBySource(sourceId: String)

    /** 把 oldId 的记录迁移到 newId */
    @Query("UPDATE video_list SET sourceId = :newId WHERE sourceId = :oldId AND category IN ('server', 'iptv')")
    suspend fun migrateSourceId(oldId: String, newId: String)

    // ── 继续看版块 ──────────────────────────────────────────

    /** 按 videoSrc 更新进度 */
    @Query("UPDATE video_list SET progress = :progressMs, lastWatchedAt = :watchedAt WHERE videoSrc = :videoSrc")
    suspend fun updateProgressBySrc(videoSrc: String, progressMs: Long, watchedAt: Long)

    /** 按 doubanId 更新进度 */
    @Query("UPDATE video_list SET progress = :progressMs, lastWatchedAt = :watchedAt WHERE doubanId = :doubanId AND doubanId != ''")
    suspend fun updateProgressByDoubanId(doubanId: String, progressMs: Long, watchedAt: Long)

    /** 更新 videoSrc 指向本地文件（保留进度和时间戳） */
    @Query("UPDATE video_list SET videoSrc = :localUri, sizeBytes = :sizeBytes WHERE id = :videoId")
    suspend fun switchVideoSourceToLocal(videoId: Long, localUri: String, sizeBytes: Long)
}

/*
 * Defines the Room database that holds one table, video_list, built from VideoEntity, and hands
 * out a single shared instance. Each schema step from 1 to 13 has its own Migration object. Most
 * steps add columns with a NOT NULL DEFAULT, so rows that already exist get a value. The 11→12
 * step rewrites bad progress values instead. getInstance opens "avplayer.db" with every migration
 * registered, so Room can chain them from whatever version is on disk up to 13.
 */
package com.quatano.android.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room 数据库
 *
 * 版本历史：
 * - v2: 新增 checkState, rttMs 字段
 * - v3: 新增元数据字段（genres, directors, actors, doubanId, rtScore）
 * - v4: 新增 nameEn 字段（英文名）
 * - v5: 新增 embyCriticRating、embyStudios — Emby 元数据
 * - v6: 新增 writers（编剧）字段
 * - v7: 新增 rated/released/boxOffice/production/awards
 * - v8: 新增 embyDirectors/embyActors/embyRated/embyGenres/embyDuration — Emby 影片元数据
 * - v9: 新增 seriesName/seriesId/seasonIndex/episodeIndex — 季/集层级数据
 * - v10: 新增 iptvSource — IPTV 分类字段
 * - v11: 新增 lastWatchedAt — 继续观看时间戳
 * - v12: 修复错误的进度数据（duration > 0 且 progress > duration*2 时 ÷1000）
 * - v13: 新增 tmdbId
 */
@Database(entities = [VideoEntity::class], version = 13, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the implementation, and all reads and writes of video_list go through the
     * returned VideoDao.
     */
    abstract fun videoDao(): VideoDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        // ── Migration 1→2: IPTV 检测状态字段 ───────────────────
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Rows that existed before version 2 start as 'pending' with rttMs -1, because no
            // check has run on them yet.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN checkState TEXT NOT NULL DEFAULT 'pending'")
                db.execSQL("ALTER TABLE video_list ADD COLUMN rttMs INTEGER NOT NULL DEFAULT -1")
            }
        }

        // ── Migration 2→3: VideoEntity 新增元数据字段 ────────────
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // SQLite refuses ADD COLUMN ... NOT NULL without a non-null default, so every added
            // column carries one. Room also checks after migrating that each column's type and
            // nullability match VideoEntity, and it fails to open the database on any mismatch.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN genres TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN directors TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN actors TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN doubanId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN rtScore TEXT NOT NULL DEFAULT ''")
            }
        }

        // ── Migration 3→4: 新增英文名字段 ────────────────────────
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN nameEn TEXT NOT NULL DEFAULT ''")
            }
        }

        // ── Migration 4→5: Emby 元数据字段 ────────────────
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyCriticRating TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyStudios TEXT NOT NULL DEFAULT ''")
            }
        }

        // ── Migration 5→6: 新增编剧字段 ──────────────────────
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN writers TEXT NOT NULL DEFAULT ''")
            }
        }

        // ── Migration 6→7: 完整元数据字段 ───────────────
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN rated TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN released TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN boxOffice TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN production TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN awards TEXT NOT NULL DEFAULT ''")
            }
        }

        // ── Migration 7→8: Emby 影片元数据字段 ───────────────
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyDirectors TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyActors TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyRated TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyGenres TEXT NOT NULL DEFAULT ''")
                // This is the only column in this step stored as INTEGER, so its default is 0
                // rather than an empty string.
                db.execSQL("ALTER TABLE video_list ADD COLUMN embyDuration INTEGER NOT NULL DEFAULT 0")
            }
        }

        // ── Migration 8→9: 季/集层级数据 ─────────────────
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            // Season and episode indexes default to -1, so migrated rows stay distinct from a real
            // index 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN seriesName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN seriesId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE video_list ADD COLUMN seasonIndex INTEGER NOT NULL DEFAULT -1")
                db.execSQL("ALTER TABLE video_list ADD COLUMN episodeIndex INTEGER NOT NULL DEFAULT -1")
            }
        }

        // ── Migration 9→10: IPTV 分类字段 ─────────────────────────
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            // Migrated IPTV rows keep an empty iptvSource, so clearIptvBySource with a real URL
            // never matches them. Only clearIptv or an empty sourceUrl removes them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN iptvSource TEXT NOT NULL DEFAULT ''")
            }
        }

        // ── Migration 10→11: 继续观看时间戳 ──────────────────────
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A value of 0 marks a row as never watched.
                db.execSQL("ALTER TABLE video_list ADD COLUMN lastWatchedAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        // ── Migration 11→12: 修复错误的进度数据 ─────
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            // Only devices upgrading from version 11 run this step. Example: duration 7200 and
            // progress 5400000 passes the test (5400000 > 14400), so progress becomes 5400.
            // Progress 9000 against the same duration is left alone. Rows with duration 0 are
            // skipped, since the test has nothing to compare against.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "UPDATE video_list SET progress = progress / 1000 " +
                    "WHERE duration > 0 AND progress > duration * 2"
                )
            }
        }

        // ── Migration 12→13: tmdbId 字段 ──────────
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE video_list ADD COLUMN tmdbId TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * context.applicationContext keeps the singleton from holding a reference to an Activity.
         * No destructive fallback is set, so a stored version with no chain of migrations to 13
         * makes Room fail on open rather than wipe the data.
         */
        fun getInstance(context: Context): AppDatabase {
            // The first check skips the lock once the instance exists. The second check inside
            // synchronized stops a thread that waited on the lock from building a second database.
            return INSTANCE ?: synchronized(this) {
                // The order of addMigrations does not matter, because Room picks the path by each
                // migration's start and end versions. The also block publishes the instance before
                // the lock is released.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "avplayer.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                        MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
                        MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
                        MIGRATION_12_13)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}

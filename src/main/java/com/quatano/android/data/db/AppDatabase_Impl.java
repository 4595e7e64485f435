/*
 * Backs the app's Room database, which holds a single table, video_list, of video entries.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and checks that table and
 * forwards lifecycle events to any registered callbacks; Room's open helper calls these when the
 * database is created, opened or moved to a new version. The invalidation tracker watches the same
 * table so that observers of video_list learn of writes, and videoDao hands out one shared DAO
 * built on first use. clearAllTables empties the table and then compacts the file.
 */
package com.quatano.android.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so that a DAO published by one thread inside videoDao's lock is seen fully built by
     * threads taking the unlocked fast path.
     */
    private volatile VideoDao _videoDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The delegate is built with schema version 13; Room compares this with the stored version
        // to decide between creating, migrating or dropping.
        RoomOpenHelper openHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(13) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Every column is NOT NULL and id is an AUTOINCREMENT key; this text must stay in
                // step with the column map in onValidateSchema, or a freshly created table would
                // fail its own check.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `video_list` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `filePath` TEXT NOT NULL, `videoSrc` TEXT NOT NULL, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `category` TEXT NOT NULL, `isServer` INTEGER NOT NULL, `sourceId` TEXT NOT NULL, `watched` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `videoType` TEXT NOT NULL, `region` TEXT NOT NULL, `year` TEXT NOT NULL, `rating` TEXT NOT NULL, `overview` TEXT NOT NULL, `personsJson` TEXT NOT NULL, `addedTime` INTEGER NOT NULL, `playerEngine` TEXT NOT NULL, `checkState` TEXT NOT NULL, `rttMs` INTEGER NOT NULL, `iptvSource` TEXT NOT NULL, `lastWatchedAt` INTEGER NOT NULL, `genres` TEXT NOT NULL, `directors` TEXT NOT NULL, `actors` TEXT NOT NULL, `doubanId` TEXT NOT NULL, `rtScore` TEXT NOT NULL, `writers` TEXT NOT NULL, `rated` TEXT NOT NULL, `released` TEXT NOT NULL, `boxOffice` TEXT NOT NULL, `production` TEXT NOT NULL, `awards` TEXT NOT NULL, `nameEn` TEXT NOT NULL, `embyCriticRating` TEXT NOT NULL, `embyStudios` TEXT NOT NULL, `embyDirectors` TEXT NOT NULL, `embyActors` TEXT NOT NULL, `embyRated` TEXT NOT NULL, `embyGenres` TEXT NOT NULL, `embyDuration` INTEGER NOT NULL, `seriesName` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `seasonIndex` INTEGER NOT NULL, `episodeIndex` INTEGER NOT NULL, `tmdbId` TEXT NOT NULL)");
                // Room's bookkeeping table holds the schema identity hash, written in the next
                // statement; it is the same first hash passed to the RoomOpenHelper, so a later
                // open can tell whether the file matches this schema.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d6b10cf8f15fda811284d431634e92c')");
            }

            // Runs only on a destructive path, when no migration covers a version change; the
            // table and its rows are dropped before callbacks hear of it.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `video_list`");
                // mCallbacks stays null when no callbacks were registered, so each forwarding loop
                // checks it first.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            // Called after createAllTables on a brand new file, so callbacks see the table already
            // in place.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The open database is stored and the invalidation tracker set up on it before
                // callbacks run, so a callback that queries or observes finds both ready.
                AppDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                AppDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            // Runs before any migration steps touch the schema.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            // Builds the expected shape of video_list and compares it with what the file actually
            // contains; any difference in a column's name, type, nullability or key position, or
            // any extra or missing column, makes the check fail.
            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Capacity 48 matches the 48 columns listed below.
                HashMap hashMap = new HashMap(48);
                // The fourth argument is the primary key position: 1 for id and 0 for every other
                // column, so id is the only key.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                hashMap.put("poster", new TableInfo.Column("poster", "TEXT", true, 0, null, 1));
                hashMap.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
                hashMap.put("videoSrc", new TableInfo.Column("videoSrc", "TEXT", true, 0, null, 1));
                hashMap.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                hashMap.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                hashMap.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, 1));
                hashMap.put("isServer", new TableInfo.Column("isServer", "INTEGER", true, 0, null, 1));
                hashMap.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 0, null, 1));
                hashMap.put("watched", new TableInfo.Column("watched", "INTEGER", true, 0, null, 1));
                hashMap.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, 1));
                hashMap.put("videoType", new TableInfo.Column("videoType", "TEXT", true, 0, null, 1));
                hashMap.put("region", new TableInfo.Column("region", "TEXT", true, 0, null, 1));
                hashMap.put("year", new TableInfo.Column("year", "TEXT", true, 0, null, 1));
                hashMap.put("rating", new TableInfo.Column("rating", "TEXT", true, 0, null, 1));
                hashMap.put("overview", new TableInfo.Column("overview", "TEXT", true, 0, null, 1));
                hashMap.put("personsJson", new TableInfo.Column("personsJson", "TEXT", true, 0, null, 1));
                hashMap.put("addedTime", new TableInfo.Column("addedTime", "INTEGER", true, 0, null, 1));
                hashMap.put("playerEngine", new TableInfo.Column("playerEngine", "TEXT", true, 0, null, 1));
                hashMap.put("checkState", new TableInfo.Column("checkState", "TEXT", true, 0, null, 1));
                hashMap.put("rttMs", new TableInfo.Column("rttMs", "INTEGER", true, 0, null, 1));
                hashMap.put("iptvSource", new TableInfo.Column("iptvSource", "TEXT", true, 0, null, 1));
                hashMap.put("lastWatchedAt", new TableInfo.Column("lastWatchedAt", "INTEGER", true, 0, null, 1));
                hashMap.put("genres", new TableInfo.Column("genres", "TEXT", true, 0, null, 1));
                hashMap.put("directors", new TableInfo.Column("directors", "TEXT", true, 0, null, 1));
                hashMap.put("actors", new TableInfo.Column("actors", "TEXT", true, 0, null, 1));
                hashMap.put("doubanId", new TableInfo.Column("doubanId", "TEXT", true, 0, null, 1));
                hashMap.put("rtScore", new TableInfo.Column("rtScore", "TEXT", true, 0, null, 1));
                hashMap.put("writers", new TableInfo.Column("writers", "TEXT", true, 0, null, 1));
                hashMap.put("rated", new TableInfo.Column("rated", "TEXT", true, 0, null, 1));
                hashMap.put("released", new TableInfo.Column("released", "TEXT", true, 0, null, 1));
                hashMap.put("boxOffice", new TableInfo.Column("boxOffice", "TEXT", true, 0, null, 1));
                hashMap.put("production", new TableInfo.Column("production", "TEXT", true, 0, null, 1));
                hashMap.put("awards", new TableInfo.Column("awards", "TEXT", true, 0, null, 1));
                hashMap.put("nameEn", new TableInfo.Column("nameEn", "TEXT", true, 0, null, 1));
                hashMap.put("embyCriticRating", new TableInfo.Column("embyCriticRating", "TEXT", true, 0, null, 1));
                hashMap.put("embyStudios", new TableInfo.Column("embyStudios", "TEXT", true, 0, null, 1));
                hashMap.put("embyDirectors", new TableInfo.Column("embyDirectors", "TEXT", true, 0, null, 1));
                hashMap.put("embyActors", new TableInfo.Column("embyActors", "TEXT", true, 0, null, 1));
                hashMap.put("embyRated", new TableInfo.Column("embyRated", "TEXT", true, 0, null, 1));
                hashMap.put("embyGenres", new TableInfo.Column("embyGenres", "TEXT", true, 0, null, 1));
                hashMap.put("embyDuration", new TableInfo.Column("embyDuration", "INTEGER", true, 0, null, 1));
                hashMap.put("seriesName", new TableInfo.Column("seriesName", "TEXT", true, 0, null, 1));
                hashMap.put("seriesId", new TableInfo.Column("seriesId", "TEXT", true, 0, null, 1));
                hashMap.put("seasonIndex", new TableInfo.Column("seasonIndex", "INTEGER", true, 0, null, 1));
                hashMap.put("episodeIndex", new TableInfo.Column("episodeIndex", "INTEGER", true, 0, null, 1));
                hashMap.put("tmdbId", new TableInfo.Column("tmdbId", "TEXT", true, 0, null, 1));
                // Empty foreign key and index sets; an index or foreign key added to the table
                // without being listed here would make the comparison fail.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("video_list", hashMap, hashSet, hashSet2);
                TableInfo read = TableInfo.read(db, "video_list");
                // A mismatch returns false with the expected and found layouts in the message, and
                // Room reports this as an error instead of opening the database.
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "video_list(com.quatano.android.data.db.VideoEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "8d6b10cf8f15fda811284d431634e92c", "aea3afd296e29c9fd8eecdd5375abcb7");
        // The helper configuration takes its context and file name from Room's configuration.
        SupportSQLiteOpenHelper.Configuration.Builder name = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name);
        // Registering the RoomOpenHelper as the callback routes the factory's create, upgrade and
        // open events into the delegate above.
        name.callback(openHelper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(name.build());
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views, so only video_list is tracked for changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "video_list");
    }

    /**
     * Deletes every row but keeps the table, unlike dropAllTables.
     */
    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws if called on the main thread, since the delete, checkpoint and VACUUM block on
        // disk work.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction so it either removes all rows or none.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `video_list`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block ends the transaction even if the delete throws; without
            // setTransactionSuccessful having run, that rolls the delete back.
            super.endTransaction();
            // A full checkpoint copies the write-ahead log into the main file; the cursor is
            // closed at once because only the side effect is needed.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open, for example when clearAllTables is called from within one.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    /**
     * Tells Room which type converters the DAO needs, taken from the DAO implementation itself, so
     * Room can check they were supplied when the database was built.
     */
    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(VideoDao.class, VideoDao_Impl.getRequiredConverters());
        return hashMap;
    }

    /**
     * No auto-migration specs or auto-migrations exist; version changes rely on migrations
     * supplied at build time or on the destructive path.
     */
    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList();
    }

    /**
     * Returns one DAO per database instance using double-checked locking.
     */
    @Override // com.quatano.android.data.db.AppDatabase
    public VideoDao videoDao() {
        VideoDao videoDao;
        // Fast path: once the field is set, callers skip the lock entirely.
        if (this._videoDao != null) {
            return this._videoDao;
        }
        synchronized (this) {
            // Checked again under the lock because another thread may have built the DAO between
            // the first check and taking the lock; without it two instances could be created.
            if (this._videoDao == null) {
                this._videoDao = new VideoDao_Impl(this);
            }
            videoDao = this._videoDao;
        }
        return videoDao;
    }
}

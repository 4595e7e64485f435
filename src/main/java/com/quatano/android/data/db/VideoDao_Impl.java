/*
 * Stores, changes and watches rows of the SQLite table video_list through Room for the VideoDao
 * interface. Writes either send a VideoEntity through one insertion adapter that replaces its
 * whole 48-column row, or borrow one of eleven shared UPDATE/DELETE statements and run it in a
 * transaction on Room's coroutine executor. Reads are one-shot suspending queries that release
 * their query once read, or Flows that keep one bound query and rerun it whenever video_list
 * changes. Every entity read maps the same 48 columns by name into the VideoEntity constructor, so
 * the column list, the bind indexes and the constructor order must change together.
 */
package com.quatano.android.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * All fields are final and set in the constructor; per-call state lives in local variables and in
 * statements borrowed from the shared ones, so callers on different coroutines share only the
 * database and those statements.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoDao_Impl implements VideoDao {
  // The one database that all statements compile against and all transactions and cursors run on;
  // the insertion adapter and each shared statement also get it in the constructor, so their
  // compiled forms belong to this same database.
  private final RoomDatabase __db;

  // Writes a VideoEntity with the INSERT OR REPLACE built in the constructor; upsert calls it for
  // one entity and upsertAll for a list, and both wrap the call in their own transaction because
  // the adapter does not open one itself.
  private final EntityInsertionAdapter<VideoEntity> __insertionAdapterOfVideoEntity;

  // Each SharedSQLiteStatement keeps one fixed SQL text and lends out a compiled statement through
  // acquire(). A caller must bind, execute and then release() it, or the statement stays marked as
  // in use and later calls fall back to compiling fresh copies; every write method below releases
  // in a finally block for that reason.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Deletes by sourceId alone, whatever isServer or category hold; the clearServer statement adds
  // isServer = 1 to the same filter.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySource;

  // Needs no bound arguments: both the isServer = 0 test and the 'local' sourceId are fixed in its
  // SQL.
  private final SharedSQLiteStatement __preparedStmtOfClearLocal;

  // Targets only the server rows of one sourceId, leaving any isServer = 0 rows with that id in
  // place.
  private final SharedSQLiteStatement __preparedStmtOfClearServer;

  // Renames a sourceId on every row that carries it, in one statement.
  private final SharedSQLiteStatement __preparedStmtOfMigrateSourceId;

  // Writes progress and lastWatchedAt on every row sharing a doubanId, with a guard that keeps an
  // empty id from matching.
  private final SharedSQLiteStatement __preparedStmtOfUpdateProgressByDoubanId;

  // Same write as the doubanId statement, but keyed on the exact videoSrc text.
  private final SharedSQLiteStatement __preparedStmtOfUpdateProgressBySrc;

  // Repoints one row, chosen by id, at a new videoSrc and size.
  private final SharedSQLiteStatement __preparedStmtOfSwitchVideoSourceToLocal;

  // Deletes all IPTV-category rows in one go; clearIptvBySource narrows the same delete to one
  // iptvSource value.
  private final SharedSQLiteStatement __preparedStmtOfClearIptv;

  // Keyed on the iptvSource column, not on sourceId, so it cannot touch rows outside the IPTV
  // category.
  private final SharedSQLiteStatement __preparedStmtOfClearIptvBySource;

  // Records checkState and rttMs for the IPTV rows that match a videoSrc.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIptvState;

  // Builds the insertion adapter and all eleven shared statements once; no SQL runs here, because
  // each one compiles its query text only when it is first acquired.
  public VideoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous subclass: createQuery supplies the SQL and bind copies one entity into it, while
    // the base class handles acquiring, executing and releasing the compiled statement.
    this.__insertionAdapterOfVideoEntity = new EntityInsertionAdapter<VideoEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) hands SQLite a NULL key whenever the entity's id is 0, so if id is an
        // integer primary key SQLite picks a fresh key itself, while a non-zero id aims at that
        // row. OR REPLACE resolves a clash on the key or any unique column by deleting the old row
        // and inserting this one, so all 48 columns are overwritten: upserting an entity with
        // progress 0 over a stored row with progress 120000 leaves progress 0.
        return "INSERT OR REPLACE INTO `video_list` (`id`,`title`,`poster`,`filePath`,`videoSrc`,`duration`,`size`,`category`,`isServer`,`sourceId`,`watched`,`progress`,`videoType`,`region`,`year`,`rating`,`overview`,`personsJson`,`addedTime`,`playerEngine`,`checkState`,`rttMs`,`iptvSource`,`lastWatchedAt`,`genres`,`directors`,`actors`,`doubanId`,`rtScore`,`writers`,`rated`,`released`,`boxOffice`,`production`,`awards`,`nameEn`,`embyCriticRating`,`embyStudios`,`embyDirectors`,`embyActors`,`embyRated`,`embyGenres`,`embyDuration`,`seriesName`,`seriesId`,`seasonIndex`,`episodeIndex`,`tmdbId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder n must receive the nth column named in the INSERT above; moving or adding a
      // column means editing that list, these indexes and every read's constructor call together,
      // or values land silently in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VideoEntity entity) {
        // Bound as given; nullif in the SQL converts 0, so id 0 reaches SQLite as NULL while id 42
        // overwrites row 42 if it exists.
        statement.bindLong(1, entity.getId());
        // Android's bindString rejects a null value with an IllegalArgumentException, so every
        // String the entity returns for these columns has to be non-null at write time; an empty
        // string is how a column stores no value.
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getPoster());
        statement.bindString(4, entity.getFilePath());
        statement.bindString(5, entity.getVideoSrc());
        statement.bindLong(6, entity.getDuration());
        statement.bindLong(7, entity.getSize());
        statement.bindString(8, entity.getCategory());
        // Booleans are stored as 1 or 0; reads turn any non-zero value back into true, so a stored
        // 2 would also read as true.
        final int _tmp = entity.isServer() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindString(10, entity.getSourceId());
        // Same 1/0 encoding as isServer; none of the shared statements writes watched, so only
        // this full-row upsert changes it.
        final int _tmp_1 = entity.getWatched() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        // The column that updateProgressByDoubanId and updateProgressBySrc overwrite and that
        // getSharedProgressRow sorts on; an upsert here replaces whatever those updates stored.
        statement.bindLong(12, entity.getProgress());
        statement.bindString(13, entity.getVideoType());
        statement.bindString(14, entity.getRegion());
        statement.bindString(15, entity.getYear());
        statement.bindString(16, entity.getRating());
        statement.bindString(17, entity.getOverview());
        statement.bindString(18, entity.getPersonsJson());
        // Sort key, newest first, for observeAll, observeByServer, observeBySource and
        // observeBySourceId; observeIptv ignores it and sorts by id instead.
        statement.bindLong(19, entity.getAddedTime());
        statement.bindString(20, entity.getPlayerEngine());
        statement.bindString(21, entity.getCheckState());
        // Written with bindLong but read back with getInt, and updateIptvState writes it from an
        // int as well, so it round-trips only within int range.
        statement.bindLong(22, entity.getRttMs());
        // Matched by clearIptvBySource, which deletes IPTV rows by this column rather than by
        // sourceId.
        statement.bindString(23, entity.getIptvSource());
        // Also written by both progress updates, alongside progress, with the watchedAt value they
        // are given.
        statement.bindLong(24, entity.getLastWatchedAt());
        statement.bindString(25, entity.getGenres());
        statement.bindString(26, entity.getDirectors());
        statement.bindString(27, entity.getActors());
        // Both progress lookups treat an empty doubanId as no id at all: updateProgressByDoubanId
        // and getSharedProgressRow never match rows on an empty value.
        statement.bindString(28, entity.getDoubanId());
        statement.bindString(29, entity.getRtScore());
        statement.bindString(30, entity.getWriters());
        statement.bindString(31, entity.getRated());
        statement.bindString(32, entity.getReleased());
        statement.bindString(33, entity.getBoxOffice());
        statement.bindString(34, entity.getProduction());
        statement.bindString(35, entity.getAwards());
        statement.bindString(36, entity.getNameEn());
        statement.bindString(37, entity.getEmbyCriticRating());
        statement.bindString(38, entity.getEmbyStudios());
        statement.bindString(39, entity.getEmbyDirectors());
        statement.bindString(40, entity.getEmbyActors());
        statement.bindString(41, entity.getEmbyRated());
        statement.bindString(42, entity.getEmbyGenres());
        // Stored as a long, while seasonIndex and episodeIndex below are read back as ints.
        statement.bindLong(43, entity.getEmbyDuration());
        statement.bindString(44, entity.getSeriesName());
        statement.bindString(45, entity.getSeriesId());
        statement.bindLong(46, entity.getSeasonIndex());
        statement.bindLong(47, entity.getEpisodeIndex());
        // Last placeholder, 48; the INSERT must list exactly as many columns and question marks as
        // this method binds.
        statement.bindString(48, entity.getTmdbId());
      }
    };
    // Each statement's createQuery returns constant SQL, so one compiled copy can serve every
    // call; only the bound values differ between calls.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM video_list WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM video_list WHERE sourceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearLocal = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The literal 'local' must match the one countLocal uses; unlike countLocal, this delete
        // also requires isServer = 0, so a 'local' row flagged as server is counted there but not
        // cleared here.
        final String _query = "DELETE FROM video_list WHERE isServer = 0 AND sourceId = 'local' ";
        return _query;
      }
    };
    this.__preparedStmtOfClearServer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Parameter 1 is the sourceId; the isServer = 1 test keeps that source's local rows.
        final String _query = "DELETE FROM video_list WHERE sourceId = ? AND isServer = 1";
        return _query;
      }
    };
    this.__preparedStmtOfMigrateSourceId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The SET placeholder comes before the WHERE one, so migrateSourceId binds newId at 1 and
        // oldId at 2; swapping them would rename rows in the opposite direction.
        final String _query = "UPDATE video_list SET sourceId = ? WHERE sourceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressByDoubanId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The doubanId != '' test keeps an empty argument from matching: bound with '', doubanId =
        // '' would be true on every row lacking an id, but the second test is false on those same
        // rows, so the update touches zero rows.
        final String _query = "UPDATE video_list SET progress = ?, lastWatchedAt = ? WHERE doubanId = ? AND doubanId != ''";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressBySrc = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches videoSrc exactly, so every row holding that same source text, under any
        // sourceId, gets the new progress.
        final String _query = "UPDATE video_list SET progress = ?, lastWatchedAt = ? WHERE videoSrc = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSwitchVideoSourceToLocal = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Binding order is videoSrc, size, then id, following the placeholders from left to right.
        final String _query = "UPDATE video_list SET videoSrc = ?, size = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearIptv = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The 'IPTV' literal is shared with clearIptvBySource, updateIptvState and observeIptv;
        // all four find rows only if category holds exactly this text.
        final String _query = "DELETE FROM video_list WHERE category = 'IPTV'";
        return _query;
      }
    };
    this.__preparedStmtOfClearIptvBySource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only one IPTV list's rows; IPTV rows with other iptvSource values stay, and so
        // do non-IPTV rows whatever their iptvSource.
        final String _query = "DELETE FROM video_list WHERE category = 'IPTV' AND iptvSource = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIptvState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The category = 'IPTV' test keeps a non-IPTV row that happens to share the stream's
        // videoSrc from being given a checkState or rttMs.
        final String _query = "UPDATE video_list SET checkState = ?, rttMs = ? WHERE videoSrc = ? AND category = 'IPTV'";
        return _query;
      }
    };
  }

  // Suspending write of one entity, returning the row id reported for the insert. The Object
  // return is the Kotlin suspend convention: the caller gets either the Long or the coroutine
  // suspension marker, with the real value then delivered through $completion.
  @Override
  public Object upsert(@NonNull final VideoEntity entity,
      @NonNull final Continuation<? super Long> $completion) {
    // true asks Room to run the Callable on its transaction executor, so this write is serialized
    // with other transactional calls instead of running on the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // An explicit transaction around one insert still matters: a REPLACE can delete and insert
        // as two changes, and the transaction commits them together so observers only see the
        // finished row.
        __db.beginTransaction();
        try {
          // insertAndReturnId gives the rowid of the written row: for an entity with id 0 the key
          // SQLite chose, and for a non-zero id on an integer primary key that same id.
          final Long _result = __insertionAdapterOfVideoEntity.insertAndReturnId(entity);
          // Marking success before returning is what makes endTransaction commit; an exception
          // from the insert skips this line, and the finally block then rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the whole list in one transaction, so either all entities are stored or, on any
  // failure, none are. An empty list opens and commits a transaction that changes nothing. Within
  // the list, a later entity with the same non-zero id as an earlier one replaces it, so the last
  // one wins.
  @Override
  public Object upsertAll(@NonNull final List<VideoEntity> entities,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction also turns the list into one write for Room's change tracking, so Flow
        // observers rerun after the commit rather than per entity.
        __db.beginTransaction();
        try {
          // insert(Iterable) binds and executes the adapter's statement once per entity in list
          // order, reusing a single acquired statement for the whole loop.
          __insertionAdapterOfVideoEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspending delete of one row by id; an id with no row deletes nothing and returns normally.
  @Override
  public Object deleteById(final long id, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrowed before the transaction opens and given back in the outer finally, after the
        // transaction has ended, whether the delete succeeded or threw.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // Index 1 is the only placeholder in the DELETE ... WHERE id = ? text.
        _stmt.bindLong(_argIndex, id);
        try {
          // Opened only after binding, so the transaction begins and ends inside the try blocks
          // that guarantee endTransaction runs.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows changed, but the count is dropped; callers
            // cannot tell a real delete from a missing id.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement frees the shared compiled copy for the next caller; skipping
          // this would force later calls to compile their own copies.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every row whose sourceId matches, local or server and any category: with rows (s1,
  // isServer 0) and (s1, isServer 1), both go.
  @Override
  public Object deleteBySource(@NonNull final String sourceId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySource.acquire();
        int _argIndex = 1;
        // sourceId is the sole placeholder; an id that no row carries deletes nothing.
        _stmt.bindString(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBySource.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes rows whose sourceId is 'local' and whose isServer is 0; the statement has no
  // placeholders, so nothing is bound before running it.
  @Override
  public Object clearLocal(@NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearLocal.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearLocal.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes only the isServer = 1 rows of the given sourceId: for rows (s1, 1), (s1, 0) and (s2,
  // 1) and sourceId s1, only the first row goes.
  @Override
  public Object clearServer(@NonNull final String sourceId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearServer.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearServer.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves every row from oldId to newId in one UPDATE. Rows already under newId are untouched, so
  // both groups end up sharing newId and observeSourceCounts reports one merged count; passing the
  // same id twice leaves the data as it was.
  @Override
  public Object migrateSourceId(@NonNull final String oldId, @NonNull final String newId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMigrateSourceId.acquire();
        int _argIndex = 1;
        // newId fills placeholder 1, the SET value, and oldId placeholder 2, the WHERE value.
        _stmt.bindString(_argIndex, newId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, oldId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is dropped here too; renaming an oldId that no row carries is
            // a silent no-op.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMigrateSourceId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes the same progress and lastWatchedAt into every row sharing doubanId, so copies of one
  // title from different sources resume together: rows 5 and 9 with doubanId x, given progressMs
  // 600000, both end at 600000. An empty doubanId updates no rows.
  @Override
  public Object updateProgressByDoubanId(@NonNull final String doubanId, final long progressMs,
      final long watchedAt, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgressByDoubanId.acquire();
        int _argIndex = 1;
        // Binding follows the placeholder order in the SQL: progress, lastWatchedAt, then the
        // doubanId used in the WHERE.
        _stmt.bindLong(_argIndex, progressMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, watchedAt);
        _argIndex = 3;
        // The doubanId is bound once; the SQL's != '' test compares the stored column, not this
        // argument, and still rules out a match on an empty value.
        _stmt.bindString(_argIndex, doubanId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateProgressByDoubanId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Updates progress and lastWatchedAt on rows whose videoSrc equals the argument exactly; unlike
  // the doubanId variant, rows of the same title under a different source text are left alone.
  @Override
  public Object updateProgressBySrc(@NonNull final String videoSrc, final long progressMs,
      final long watchedAt, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgressBySrc.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, progressMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, watchedAt);
        _argIndex = 3;
        _stmt.bindString(_argIndex, videoSrc);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateProgressBySrc.release(_stmt);
        }
      }
    }, $completion);
  }

  // Changes only videoSrc and size on the row with videoId; sourceId, isServer, filePath and
  // category keep their old values, so source-filtered queries still list the row under its
  // original source. A missing id updates nothing.
  @Override
  public Object switchVideoSourceToLocal(final long videoId, @NonNull final String localUri,
      final long sizeBytes, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSwitchVideoSourceToLocal.acquire();
        int _argIndex = 1;
        // localUri goes to placeholder 1 and sizeBytes to 2 because SET lists videoSrc before
        // size; videoId comes last, for the WHERE.
        _stmt.bindString(_argIndex, localUri);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sizeBytes);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, videoId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSwitchVideoSourceToLocal.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every IPTV-category row across all iptvSource values, with nothing to bind.
  @Override
  public Object clearIptv(@NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearIptv.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearIptv.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the IPTV rows whose iptvSource equals sourceUrl, so one list's channels can be dropped
  // while the rows of other lists stay.
  @Override
  public Object clearIptvBySource(@NonNull final String sourceUrl,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearIptvBySource.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sourceUrl);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearIptvBySource.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets checkState and rttMs on the IPTV rows whose videoSrc is streamUrl; when several channels
  // share one stream URL, all of them receive the same state.
  @Override
  public Object updateIptvState(@NonNull final String streamUrl, @NonNull final String checkState,
      final int rttMs, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIptvState.acquire();
        int _argIndex = 1;
        // checkState is placeholder 1 and rttMs placeholder 2, widened to long, matching the SET
        // order; streamUrl fills the WHERE at 3.
        _stmt.bindString(_argIndex, checkState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rttMs);
        _argIndex = 3;
        _stmt.bindString(_argIndex, streamUrl);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateIptvState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a cold Flow of all rows, newest addedTime first, that re-queries the whole table each
  // time Room reports a write to video_list, even a write that touches none of the listed values.
  @Override
  public Flow<List<VideoEntity>> observeAll() {
    final String _sql = "SELECT * FROM video_list ORDER BY addedTime DESC";
    // Acquired once when observeAll is called, not per emission; the same query object serves
    // every rerun of the Callable and is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means reads run outside a transaction. The table array is what Room's invalidation
    // tracker watches; a query that read another table would need that table listed too, or
    // changes there would never trigger a rerun.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<List<VideoEntity>>() {
      @Override
      @NonNull
      public List<VideoEntity> call() throws Exception {
        // maybeCopy false and no cancellation signal: the cursor is read directly and completely
        // inside this call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, so the table's column order does not matter for SELECT *;
          // a missing column throws IllegalArgumentException instead of yielding a wrong value.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          // Sized from the cursor's row count; an empty table yields an empty list, never null.
          final List<VideoEntity> _result = new ArrayList<VideoEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once, in ORDER
          // BY order.
          while (_cursor.moveToNext()) {
            final VideoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            // Stored as 1 or 0 by the adapter; any non-zero integer becomes true here.
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            // Arguments follow the column order from id to tmdbId; the constructor must keep
            // exactly this parameter order, since every value here is passed by position.
            _item = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed after every run; the query itself stays alive for the next rerun.
          _cursor.close();
        }
      }

      // Released only when the Callable is garbage collected, since the Flow may rerun it at any
      // time while collected; releasing earlier would return the pooled query to another caller
      // while this Flow still binds and runs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same shape as observeAll but filtered on the isServer flag: true lists rows stored as 1, false
  // lists rows stored as 0.
  @Override
  public Flow<List<VideoEntity>> observeByServer(final boolean isServer) {
    final String _sql = "SELECT * FROM video_list WHERE isServer = ? ORDER BY addedTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once at Flow creation; every rerun queries with this same flag value.
    final int _tmp = isServer ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<List<VideoEntity>>() {
      @Override
      @NonNull
      public List<VideoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final List<VideoEntity> _result = new ArrayList<VideoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp_1 != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_2 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            // Same column-to-constructor mapping as observeAll; a column change has to be made in
            // each copy of this mapping in the class.
            _item = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Lists rows matching either filter, category = ? OR sourceId = ?: with category c1 and sourceId
  // s1, a row (c1, s2) and a row (c2, s1) both appear, each once.
  @Override
  public Flow<List<VideoEntity>> observeBySource(@NonNull final String category,
      @NonNull final String sourceId) {
    final String _sql = "SELECT * FROM video_list WHERE category = ? OR sourceId = ? ORDER BY addedTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, category);
    _argIndex = 2;
    _statement.bindString(_argIndex, sourceId);
    // Both arguments were bound before the Flow was built, and every rerun reuses them.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<List<VideoEntity>>() {
      @Override
      @NonNull
      public List<VideoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final List<VideoEntity> _result = new ArrayList<VideoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            _item = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Lists one source's rows, newest addedTime first, whatever their category or isServer flag.
  @Override
  public Flow<List<VideoEntity>> observeBySourceId(@NonNull final String sourceId) {
    final String _sql = "SELECT * FROM video_list WHERE sourceId = ? ORDER BY addedTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<List<VideoEntity>>() {
      @Override
      @NonNull
      public List<VideoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final List<VideoEntity> _result = new ArrayList<VideoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            _item = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts rows whose sourceId is 'local', regardless of isServer; runs once and suspends until
  // the count has been read.
  @Override
  public Object countLocal(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM video_list WHERE sourceId = 'local' ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal goes to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY always yields one row, so this branch is taken even on an
          // empty table, where the query itself returns 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback for a cursor with no row; it produces the same 0 an empty table would.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // Single-use query, so it goes back to the pool as soon as the cursor is closed, even if
          // reading threw.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits one SourceCount per distinct sourceId with its row count, rerunning on every change to
  // video_list. There is no ORDER BY, so the order is whatever SQLite's grouping gives: rows
  // local, local, local, s1, s1 yield entries (local, 3) and (s1, 2).
  @Override
  public Flow<List<SourceCount>> observeSourceCounts() {
    final String _sql = "SELECT sourceId, COUNT(*) AS cnt FROM video_list GROUP BY sourceId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Reruns on any write to video_list, including writes such as progress updates that leave
    // every count unchanged.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<List<SourceCount>>() {
      @Override
      @NonNull
      public List<SourceCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Fixed positions instead of name lookups: sourceId is the first selected column and cnt
          // the second, so reordering the SELECT requires changing these.
          final int _cursorIndexOfSourceId = 0;
          final int _cursorIndexOfCnt = 1;
          final List<SourceCount> _result = new ArrayList<SourceCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SourceCount _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final int _tmpCnt;
            _tmpCnt = _cursor.getInt(_cursorIndexOfCnt);
            _item = new SourceCount(_tmpSourceId,_tmpCnt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the row with the given id, or null when there is none, and emits again after each write
  // to video_list, even writes to other rows, since Room tracks changes per table.
  @Override
  public Flow<VideoEntity> observeById(final long id) {
    // LIMIT 1 caps the read at one row, which is all the mapping below reads.
    final String _sql = "SELECT * FROM video_list WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The result is nullable here, unlike the list queries, because a missing row maps to null.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<VideoEntity>() {
      @Override
      @Nullable
      public VideoEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final VideoEntity _result;
          // moveToFirst is false when no row has this id; the Flow then emits null rather than
          // throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            _result = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup by id returning the entity or null, with the query released as soon as the
  // cursor has been read.
  @Override
  public Object getById(final long id,
      @NonNull final Continuation<? super VideoEntity> $completion) {
    final String _sql = "SELECT * FROM video_list WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoEntity>() {
      @Override
      @Nullable
      public VideoEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final VideoEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            _result = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally because the query serves only this call; observeById instead keeps
          // its query until finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the row with the most progress among rows sharing this videoSrc or, when doubanId is
  // non-empty, this doubanId, ignoring rows with progress 0. Returns null if no row qualifies.
  @Override
  public Object getSharedProgressRow(@NonNull final String videoSrc,
      @NonNull final String doubanId,
      @NonNull final Continuation<? super VideoEntity> $completion) {
    // Example: rows A (videoSrc x, progress 120000) and B (doubanId d, videoSrc y, progress
    // 300000). With videoSrc x and doubanId d, both match and B wins through ORDER BY progress
    // DESC. With doubanId '', the ? != '' test is false, so only A matches and A is returned.
    final String _sql = "SELECT * FROM video_list WHERE (videoSrc = ? OR (? != '' AND doubanId = ?)) AND progress > 0 ORDER BY progress DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, videoSrc);
    _argIndex = 2;
    // doubanId is bound twice, at 2 for the emptiness test and at 3 for the column match, because
    // each ? is a separate placeholder.
    _statement.bindString(_argIndex, doubanId);
    _argIndex = 3;
    _statement.bindString(_argIndex, doubanId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs outside a transaction with a cancellation signal, like getById.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoEntity>() {
      @Override
      @Nullable
      public VideoEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final VideoEntity _result;
          // At most one row, thanks to LIMIT 1, and it is the highest-progress match.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            _result = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
          } else {
            // No qualifying row: either nothing matched videoSrc or doubanId, or every match had
            // progress 0.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits all IPTV-category rows in ascending id order rather than by addedTime, rerunning on
  // every change to video_list, including writes to non-IPTV rows.
  @Override
  public Flow<List<VideoEntity>> observeIptv() {
    final String _sql = "SELECT * FROM video_list WHERE category = 'IPTV' ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"video_list"}, new Callable<List<VideoEntity>>() {
      @Override
      @NonNull
      public List<VideoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfVideoSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSrc");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfIsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isServer");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfWatched = CursorUtil.getColumnIndexOrThrow(_cursor, "watched");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoType = CursorUtil.getColumnIndexOrThrow(_cursor, "videoType");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfOverview = CursorUtil.getColumnIndexOrThrow(_cursor, "overview");
          final int _cursorIndexOfPersonsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "personsJson");
          final int _cursorIndexOfAddedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addedTime");
          final int _cursorIndexOfPlayerEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "playerEngine");
          final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
          final int _cursorIndexOfRttMs = CursorUtil.getColumnIndexOrThrow(_cursor, "rttMs");
          final int _cursorIndexOfIptvSource = CursorUtil.getColumnIndexOrThrow(_cursor, "iptvSource");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "directors");
          final int _cursorIndexOfActors = CursorUtil.getColumnIndexOrThrow(_cursor, "actors");
          final int _cursorIndexOfDoubanId = CursorUtil.getColumnIndexOrThrow(_cursor, "doubanId");
          final int _cursorIndexOfRtScore = CursorUtil.getColumnIndexOrThrow(_cursor, "rtScore");
          final int _cursorIndexOfWriters = CursorUtil.getColumnIndexOrThrow(_cursor, "writers");
          final int _cursorIndexOfRated = CursorUtil.getColumnIndexOrThrow(_cursor, "rated");
          final int _cursorIndexOfReleased = CursorUtil.getColumnIndexOrThrow(_cursor, "released");
          final int _cursorIndexOfBoxOffice = CursorUtil.getColumnIndexOrThrow(_cursor, "boxOffice");
          final int _cursorIndexOfProduction = CursorUtil.getColumnIndexOrThrow(_cursor, "production");
          final int _cursorIndexOfAwards = CursorUtil.getColumnIndexOrThrow(_cursor, "awards");
          final int _cursorIndexOfNameEn = CursorUtil.getColumnIndexOrThrow(_cursor, "nameEn");
          final int _cursorIndexOfEmbyCriticRating = CursorUtil.getColumnIndexOrThrow(_cursor, "embyCriticRating");
          final int _cursorIndexOfEmbyStudios = CursorUtil.getColumnIndexOrThrow(_cursor, "embyStudios");
          final int _cursorIndexOfEmbyDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDirectors");
          final int _cursorIndexOfEmbyActors = CursorUtil.getColumnIndexOrThrow(_cursor, "embyActors");
          final int _cursorIndexOfEmbyRated = CursorUtil.getColumnIndexOrThrow(_cursor, "embyRated");
          final int _cursorIndexOfEmbyGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "embyGenres");
          final int _cursorIndexOfEmbyDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "embyDuration");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfSeasonIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonIndex");
          final int _cursorIndexOfEpisodeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeIndex");
          final int _cursorIndexOfTmdbId = CursorUtil.getColumnIndexOrThrow(_cursor, "tmdbId");
          final List<VideoEntity> _result = new ArrayList<VideoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpVideoSrc;
            _tmpVideoSrc = _cursor.getString(_cursorIndexOfVideoSrc);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final boolean _tmpIsServer;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsServer);
            _tmpIsServer = _tmp != 0;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final boolean _tmpWatched;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWatched);
            _tmpWatched = _tmp_1 != 0;
            final long _tmpProgress;
            _tmpProgress = _cursor.getLong(_cursorIndexOfProgress);
            final String _tmpVideoType;
            _tmpVideoType = _cursor.getString(_cursorIndexOfVideoType);
            final String _tmpRegion;
            _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
            final String _tmpYear;
            _tmpYear = _cursor.getString(_cursorIndexOfYear);
            final String _tmpRating;
            _tmpRating = _cursor.getString(_cursorIndexOfRating);
            final String _tmpOverview;
            _tmpOverview = _cursor.getString(_cursorIndexOfOverview);
            final String _tmpPersonsJson;
            _tmpPersonsJson = _cursor.getString(_cursorIndexOfPersonsJson);
            final long _tmpAddedTime;
            _tmpAddedTime = _cursor.getLong(_cursorIndexOfAddedTime);
            final String _tmpPlayerEngine;
            _tmpPlayerEngine = _cursor.getString(_cursorIndexOfPlayerEngine);
            final String _tmpCheckState;
            _tmpCheckState = _cursor.getString(_cursorIndexOfCheckState);
            final int _tmpRttMs;
            _tmpRttMs = _cursor.getInt(_cursorIndexOfRttMs);
            final String _tmpIptvSource;
            _tmpIptvSource = _cursor.getString(_cursorIndexOfIptvSource);
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            final String _tmpGenres;
            _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            final String _tmpDirectors;
            _tmpDirectors = _cursor.getString(_cursorIndexOfDirectors);
            final String _tmpActors;
            _tmpActors = _cursor.getString(_cursorIndexOfActors);
            final String _tmpDoubanId;
            _tmpDoubanId = _cursor.getString(_cursorIndexOfDoubanId);
            final String _tmpRtScore;
            _tmpRtScore = _cursor.getString(_cursorIndexOfRtScore);
            final String _tmpWriters;
            _tmpWriters = _cursor.getString(_cursorIndexOfWriters);
            final String _tmpRated;
            _tmpRated = _cursor.getString(_cursorIndexOfRated);
            final String _tmpReleased;
            _tmpReleased = _cursor.getString(_cursorIndexOfReleased);
            final String _tmpBoxOffice;
            _tmpBoxOffice = _cursor.getString(_cursorIndexOfBoxOffice);
            final String _tmpProduction;
            _tmpProduction = _cursor.getString(_cursorIndexOfProduction);
            final String _tmpAwards;
            _tmpAwards = _cursor.getString(_cursorIndexOfAwards);
            final String _tmpNameEn;
            _tmpNameEn = _cursor.getString(_cursorIndexOfNameEn);
            final String _tmpEmbyCriticRating;
            _tmpEmbyCriticRating = _cursor.getString(_cursorIndexOfEmbyCriticRating);
            final String _tmpEmbyStudios;
            _tmpEmbyStudios = _cursor.getString(_cursorIndexOfEmbyStudios);
            final String _tmpEmbyDirectors;
            _tmpEmbyDirectors = _cursor.getString(_cursorIndexOfEmbyDirectors);
            final String _tmpEmbyActors;
            _tmpEmbyActors = _cursor.getString(_cursorIndexOfEmbyActors);
            final String _tmpEmbyRated;
            _tmpEmbyRated = _cursor.getString(_cursorIndexOfEmbyRated);
            final String _tmpEmbyGenres;
            _tmpEmbyGenres = _cursor.getString(_cursorIndexOfEmbyGenres);
            final long _tmpEmbyDuration;
            _tmpEmbyDuration = _cursor.getLong(_cursorIndexOfEmbyDuration);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            final int _tmpSeasonIndex;
            _tmpSeasonIndex = _cursor.getInt(_cursorIndexOfSeasonIndex);
            final int _tmpEpisodeIndex;
            _tmpEpisodeIndex = _cursor.getInt(_cursorIndexOfEpisodeIndex);
            final String _tmpTmdbId;
            _tmpTmdbId = _cursor.getString(_cursorIndexOfTmdbId);
            _item = new VideoEntity(_tmpId,_tmpTitle,_tmpPoster,_tmpFilePath,_tmpVideoSrc,_tmpDuration,_tmpSize,_tmpCategory,_tmpIsServer,_tmpSourceId,_tmpWatched,_tmpProgress,_tmpVideoType,_tmpRegion,_tmpYear,_tmpRating,_tmpOverview,_tmpPersonsJson,_tmpAddedTime,_tmpPlayerEngine,_tmpCheckState,_tmpRttMs,_tmpIptvSource,_tmpLastWatchedAt,_tmpGenres,_tmpDirectors,_tmpActors,_tmpDoubanId,_tmpRtScore,_tmpWriters,_tmpRated,_tmpReleased,_tmpBoxOffice,_tmpProduction,_tmpAwards,_tmpNameEn,_tmpEmbyCriticRating,_tmpEmbyStudios,_tmpEmbyDirectors,_tmpEmbyActors,_tmpEmbyRated,_tmpEmbyGenres,_tmpEmbyDuration,_tmpSeriesName,_tmpSeriesId,_tmpSeasonIndex,_tmpEpisodeIndex,_tmpTmdbId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same deferred release as the other Flow queries, for the same reason: the Flow may still
        // rerun the query until the Callable is collected.
        _statement.release();
      }
    });
  }

  // Room asks for this list of type converter classes; it is empty because every column maps
  // straight to a long, int or String, with booleans handled inline as 1 or 0.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Data access for the Track table: it stores, changes and reads Track rows through a RoomDatabase
 * held from the constructor. Writes go through three statement adapters built once in the
 * constructor. Each adapter binds a Track's getters to its own SQL, and each write method runs its
 * adapter inside a database transaction. Reads acquire a pooled RoomSQLiteQuery, bind its
 * arguments, run it through CoroutinesRoom and map each cursor row back to a Track. Every method
 * returns Object and takes a Continuation, so callers see them as suspending calls that resume
 * with the result.
 */
package com.lansalor.client.model.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackDao_Impl implements TrackDao {
  // Shared by every adapter and every query; all transactions and cursors in this class are opened
  // against this one database.
  private final RoomDatabase __db;

  // Builds Track rows for insert; its SQL and its bind order are fixed together in the
  // constructor.
  private final EntityInsertionAdapter<Track> __insertionAdapterOfTrack;

  // Deletes by primary key only: of the whole Track, just its uid is ever bound.
  private final EntityDeletionOrUpdateAdapter<Track> __deletionAdapterOfTrack;

  // Rewrites all twelve columns of the row whose uid matches the Track's own uid.
  private final EntityDeletionOrUpdateAdapter<Track> __updateAdapterOfTrack;

  // The adapters are created here once and reused by every later call, so their SQL and bind order
  // must stay in step with each other and with the Track columns.
  public TrackDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrack = new EntityInsertionAdapter<Track>(__db) {
      @Override
      public String createQuery() {
        // Placeholders are 1-based and follow the column list: 1 is closed and 12 is created.
        // nullif(?, 0) stores a uid of 0 as NULL, while any other uid, such as 7, is stored as
        // given. OR ABORT makes a constraint conflict throw and undo this statement.
        return "INSERT OR ABORT INTO `Track` (`closed`,`state`,`idUpload`,`tarSize`,`lens`,`hfov`,`vfov`,`amountPictures`,`sizePictures`,`uid`,`version`,`created`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Track value) {
        // The bind indexes below must match the column positions in createQuery; moving a column
        // in one place without the other writes values into the wrong columns.
        stmt.bindLong(1, value.getClosed());
        stmt.bindLong(2, value.getState());
        // Nullable string fields are bound with bindNull when absent, because bindString takes a
        // non-null value; idUpload, lens and version are the three handled this way.
        if (value.getIdUpload() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIdUpload());
        }
        stmt.bindLong(4, value.getTarSize());
        if (value.getLens() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLens());
        }
        stmt.bindLong(6, value.getHfov());
        stmt.bindLong(7, value.getVfov());
        stmt.bindLong(8, value.getAmountPictures());
        stmt.bindLong(9, value.getSizePictures());
        // Index 10 feeds the nullif in the SQL, so a Track whose uid is still 0 is inserted with
        // NULL in that column rather than 0.
        stmt.bindLong(10, value.getUid());
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVersion());
        }
        stmt.bindLong(12, value.getCreated());
      }
    };
    // Its handle method fills the single placeholder from the Track passed in.
    this.__deletionAdapterOfTrack = new EntityDeletionOrUpdateAdapter<Track>(__db) {
      @Override
      public String createQuery() {
        // A Track whose uid matches no row deletes nothing and raises no error; the affected-row
        // count from handle is not used by delete below.
        return "DELETE FROM `Track` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Track value) {
        // Only the key is needed, so the other fields of the Track may hold any values without
        // changing which row is removed.
        stmt.bindLong(1, value.getUid());
      }
    };
    // Same column order as the insert adapter, plus a thirteenth placeholder for the WHERE key.
    this.__updateAdapterOfTrack = new EntityDeletionOrUpdateAdapter<Track>(__db) {
      @Override
      public String createQuery() {
        // There is no nullif here, so a uid of 0 is written as 0 and, through the WHERE clause,
        // only matches a row whose uid is literally 0. OR ABORT makes a constraint conflict throw.
        return "UPDATE OR ABORT `Track` SET `closed` = ?,`state` = ?,`idUpload` = ?,`tarSize` = ?,`lens` = ?,`hfov` = ?,`vfov` = ?,`amountPictures` = ?,`sizePictures` = ?,`uid` = ?,`version` = ?,`created` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Track value) {
        stmt.bindLong(1, value.getClosed());
        stmt.bindLong(2, value.getState());
        if (value.getIdUpload() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIdUpload());
        }
        stmt.bindLong(4, value.getTarSize());
        if (value.getLens() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLens());
        }
        stmt.bindLong(6, value.getHfov());
        stmt.bindLong(7, value.getVfov());
        stmt.bindLong(8, value.getAmountPictures());
        stmt.bindLong(9, value.getSizePictures());
        // Index 10 sets the uid column to the Track's own uid, the same value as the key at index
        // 13, so an update never moves a row to another key.
        stmt.bindLong(10, value.getUid());
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVersion());
        }
        stmt.bindLong(12, value.getCreated());
        // Key for the WHERE clause. Example: a Track with uid 7 binds 7 at both 10 and 13 and
        // rewrites only the row whose uid is 7.
        stmt.bindLong(13, value.getUid());
      }
    };
  }

  // Resumes with the row id that SQLite reports for the new row, so a Track inserted with uid 0
  // gets back the id assigned in place of the NULL.
  @Override
  public Object insert(final Track track, Continuation<? super Long> continuation) {
    // The true flag marks the block as a transaction for CoroutinesRoom, and the callable also
    // opens its own transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // begin, mark successful and end must stay in this order: if the insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
          // insertAndReturnId binds the Track through the adapter's bind method and runs the
          // INSERT OR ABORT built above.
          long _result = __insertionAdapterOfTrack.insertAndReturnId(track);
          // Placed after the write so that only a completed insert is committed.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure, closing the transaction so the database is not left
          // inside it.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Resumes with Unit once the row, if any, has been removed.
  @Override
  public Object delete(final Track track, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds only the uid; if no row has that uid the transaction still commits,
          // having changed nothing.
          __deletionAdapterOfTrack.handle(track);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Resumes with Unit whether or not a row with the Track's uid existed.
  @Override
  public Object update(final Track track, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole row is replaced from the Track's current getters, so every field must
          // already hold the wanted value; there is no partial update.
          __updateAdapterOfTrack.handle(track);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns the row with the smallest created value among those whose state equals the argument,
  // or null when none match. Example: for rows created at 100, 250 and 400 with that state, it
  // returns the one created at 100.
  @Override
  public Object getLastTrack(Long state, Continuation<? super Track> continuation) {
    // ASC with LIMIT 1 keeps the earliest created row. Two rows with the same created value are
    // returned in an order this query does not fix.
    final String _sql = "SELECT * FROM track WHERE state = ? ORDER BY created ASC LIMIT 1";
    // Taken from a shared pool with room for one argument; it must go back through release, which
    // the finally block in call does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // In SQL, state = NULL is never true, so a null argument matches no row and the call resumes
    // with null.
    if (state == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, state);
    }
    // The false flag tells CoroutinesRoom not to wrap this read in a transaction.
    return CoroutinesRoom.execute(__db, false, new Callable<Track>() {
      @Override
      public Track call() throws Exception {
        // The cursor is closed and the statement released in the finally block even if mapping a
        // row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name rather than position, so the SELECT * column order does
          // not matter; a missing column throws here before any row is read.
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          // Declared final and assigned on exactly one branch below, either a mapped Track or
          // null.
          final Track _result;
          // Only the first row is read; LIMIT 1 means there is at most one.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            // uid, version and created go through the constructor; every other column is set
            // afterwards through setters.
            _result = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _result.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _result.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _result.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _result.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _result.setLens(_tmpLens);
            final int _tmpHfov;
            // hfov, vfov and amountPictures are read with getInt, while the insert and update
            // adapters bind them with bindLong.
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _result.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _result.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _result.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _result.setSizePictures(_tmpSizePictures);
          } else {
            // An empty result is reported as null, not as an exception, so callers must check for
            // null.
            _result = null;
          }
          return _result;
        } finally {
          // Cursor closed before the statement goes back to the pool.
          _cursor.close();
          // Returns the query object to the pool; using _statement after this line is not allowed.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Mirror of getLastTrack with the order reversed: returns the row with the largest created value
  // for the given state, or null. With rows created at 100, 250 and 400 it returns the one created
  // at 400.
  @Override
  public Object getFirstTrack(Long state, Continuation<? super Track> continuation) {
    // DESC with LIMIT 1 keeps the most recently created row with that state.
    final String _sql = "SELECT * FROM track WHERE state = ? ORDER BY created DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in getLastTrack, a null state matches no row because state = NULL is never true.
    if (state == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, state);
    }
    // Read-only, so not run as a transaction.
    return CoroutinesRoom.execute(__db, false, new Callable<Track>() {
      @Override
      public Track call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final Track _result;
          // No row yields null; the mapping inside is the same field by field as in getLastTrack.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _result = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _result.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _result.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _result.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _result.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _result.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _result.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _result.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _result.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _result.setSizePictures(_tmpSizePictures);
          } else {
            // Reached when no row has the requested state.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Takes a primitive long, so unlike the two single-row state lookups it cannot be given null.
  // Returns every row with that state, newest created first.
  @Override
  public Object getTracks(long state, Continuation<? super List<Track>> continuation) {
    // No LIMIT: the whole matching set is loaded into memory at once.
    final String _sql = "SELECT * FROM track WHERE state = ? ORDER BY created DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Always bound as a number, because the primitive parameter rules out null.
    _statement.bindLong(_argIndex, state);
    return CoroutinesRoom.execute(__db, false, new Callable<List<Track>>() {
      @Override
      public List<Track> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          // Sized from the cursor's row count; an empty result gives an empty list, never null.
          final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop reads every row, including the
          // first, exactly once.
          while(_cursor.moveToNext()) {
            final Track _item;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _item = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _item.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _item.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _item.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _item.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _item.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _item.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _item.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _item.setSizePictures(_tmpSizePictures);
            // Rows are appended in cursor order, so the list keeps the created DESC ordering of
            // the query.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns every Track, newest created first; an empty table gives an empty list.
  @Override
  public Object getAllTracks(Continuation<? super List<Track>> continuation) {
    // No WHERE clause and no LIMIT, so every row is loaded; the doubled space has no effect on the
    // SQL.
    final String _sql = "SELECT * FROM track  ORDER BY created DESC";
    // Zero arguments, so nothing is bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<Track>>() {
      @Override
      public List<Track> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          // The list holds new Track objects built from the cursor; changing them does not change
          // the database until update is called.
          final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Track _item;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _item = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _item.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _item.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _item.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _item.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _item.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _item.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _item.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _item.setSizePictures(_tmpSizePictures);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Overload without a state filter; its query and ordering match getAllTracks, giving the same
  // rows in the same order.
  @Override
  public Object getTracks(Continuation<? super List<Track>> continuation) {
    // Same rows and order as getAllTracks: the whole table, newest created first.
    final String _sql = "SELECT * FROM track ORDER BY created DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<Track>>() {
      @Override
      public List<Track> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          // Empty table gives an empty list.
          final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Track _item;
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _item = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _item.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _item.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _item.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _item.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _item.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _item.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _item.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _item.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _item.setSizePictures(_tmpSizePictures);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Looks up one Track by its uid and resumes with null when no row has that key.
  @Override
  public Object getTrack(long id, Continuation<? super Track> continuation) {
    // Filters on uid, the same key that delete and update use in their WHERE clauses.
    final String _sql = "SELECT * FROM track WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound as a number; passing 0 finds only a row whose uid is literally 0.
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.execute(__db, false, new Callable<Track>() {
      @Override
      public Track call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final Track _result;
          // At most one row is read; if more than one row carried this uid, the rest are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _result = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _result.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _result.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _result.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _result.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _result.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _result.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _result.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _result.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _result.setSizePictures(_tmpSizePictures);
          } else {
            // Reached when no row has this uid, for example after delete has removed it.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the Track with the smallest created value in the whole table, or null when the table
  // is empty; unlike getLastTrack it ignores state.
  @Override
  public Object getOldest(Continuation<? super Track> continuation) {
    // ASC with LIMIT 1 over all rows, with no filter and no arguments.
    final String _sql = "SELECT * FROM track ORDER BY created ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<Track>() {
      @Override
      public Track call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final Track _result;
          // An empty table skips straight to the null branch.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _result = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _result.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _result.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _result.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _result.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _result.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _result.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _result.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _result.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _result.setSizePictures(_tmpSizePictures);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the Track with the largest created value in the whole table, or null when the table is
  // empty; it ignores state, unlike getFirstTrack.
  @Override
  public Object getNewest(Continuation<? super Track> continuation) {
    // DESC with LIMIT 1, so only the most recently created row is read.
    final String _sql = "SELECT * FROM track ORDER BY created DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<Track>() {
      @Override
      public Track call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClosed = CursorUtil.getColumnIndexOrThrow(_cursor, "closed");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfIdUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "idUpload");
          final int _cursorIndexOfTarSize = CursorUtil.getColumnIndexOrThrow(_cursor, "tarSize");
          final int _cursorIndexOfLens = CursorUtil.getColumnIndexOrThrow(_cursor, "lens");
          final int _cursorIndexOfHfov = CursorUtil.getColumnIndexOrThrow(_cursor, "hfov");
          final int _cursorIndexOfVfov = CursorUtil.getColumnIndexOrThrow(_cursor, "vfov");
          final int _cursorIndexOfAmountPictures = CursorUtil.getColumnIndexOrThrow(_cursor, "amountPictures");
          final int _cursorIndexOfSizePictures = CursorUtil.getColumnIndexOrThrow(_cursor, "sizePictures");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final Track _result;
          // Reads the single row, if present, the same way as the other single-row lookups.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final String _tmpVersion;
            _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            _result = new Track(_tmpUid,_tmpVersion,_tmpCreated);
            final long _tmpClosed;
            _tmpClosed = _cursor.getLong(_cursorIndexOfClosed);
            _result.setClosed(_tmpClosed);
            final long _tmpState;
            _tmpState = _cursor.getLong(_cursorIndexOfState);
            _result.setState(_tmpState);
            final String _tmpIdUpload;
            _tmpIdUpload = _cursor.getString(_cursorIndexOfIdUpload);
            _result.setIdUpload(_tmpIdUpload);
            final long _tmpTarSize;
            _tmpTarSize = _cursor.getLong(_cursorIndexOfTarSize);
            _result.setTarSize(_tmpTarSize);
            final String _tmpLens;
            _tmpLens = _cursor.getString(_cursorIndexOfLens);
            _result.setLens(_tmpLens);
            final int _tmpHfov;
            _tmpHfov = _cursor.getInt(_cursorIndexOfHfov);
            _result.setHfov(_tmpHfov);
            final int _tmpVfov;
            _tmpVfov = _cursor.getInt(_cursorIndexOfVfov);
            _result.setVfov(_tmpVfov);
            final int _tmpAmountPictures;
            _tmpAmountPictures = _cursor.getInt(_cursorIndexOfAmountPictures);
            _result.setAmountPictures(_tmpAmountPictures);
            final long _tmpSizePictures;
            _tmpSizePictures = _cursor.getLong(_cursorIndexOfSizePictures);
            _result.setSizePictures(_tmpSizePictures);
          } else {
            // Null means the table had no rows when the query ran.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}

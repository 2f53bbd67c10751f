/*
 * Stores, changes and reads Picture rows in a Room database through suspend-style methods that
 * pass their work to CoroutinesRoom.execute along with the caller's Continuation. The constructor
 * prepares three statement adapters: an insert, a delete by uid, and a full-row update by uid. The
 * write methods run these adapters inside an explicit transaction. The read methods instead bind a
 * pooled RoomSQLiteQuery up front, then on the executor walk the Cursor into a Picture, a number
 * or a list of uids, and always close the cursor and release the statement in a finally block.
 * Most queries filter on idtrack and sort by created, so a track's pictures come back in creation
 * order, and single-row reads give null when no row matches.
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
public final class PictureDao_Impl implements PictureDao {
  // Database that every adapter, transaction and query in this class runs against; the adapters
  // are built from it in the constructor, so all of them share its connection and transaction
  // state.
  private final RoomDatabase __db;

  // Prepared INSERT that insert() runs to obtain the id of the new row.
  private final EntityInsertionAdapter<Picture> __insertionAdapterOfPicture;

  // Deletes by uid only; every other field of the Picture passed in is ignored when choosing the
  // row.
  private final EntityDeletionOrUpdateAdapter<Picture> __deletionAdapterOfPicture;

  // Rewrites all fifteen columns of the row whose uid equals the Picture's own uid.
  private final EntityDeletionOrUpdateAdapter<Picture> __updateAdapterOfPicture;

  // Builds each adapter once. The SQL text and the bind order are fixed here, so a column added to
  // Picture has to appear both in the query and at the matching position in its bind method, or
  // values shift into the wrong columns.
  public PictureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPicture = new EntityInsertionAdapter<Picture>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement with an exception rather than
        // replacing or skipping the row. nullif(?, 0) writes NULL into uid when the bound uid is
        // 0, so a Picture with uid 0 is stored with uid NULL, while one with uid 42 is stored as
        // 42.
        return "INSERT OR ABORT INTO `Picture` (`lat`,`lon`,`deviation`,`elevation`,`speed`,`course`,`size`,`yaw`,`pitch`,`roll`,`comments`,`uid`,`idtrack`,`created`,`filename`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Picture value) {
        // Positions 1 to 15 follow the column list in createQuery exactly. Only comments, idTrack
        // and filename are checked for null and sent through bindNull; the others are bound
        // directly.
        stmt.bindDouble(1, value.getLat());
        stmt.bindDouble(2, value.getLon());
        stmt.bindDouble(3, value.getDeviation());
        stmt.bindLong(4, value.getElevation());
        stmt.bindDouble(5, value.getSpeed());
        stmt.bindLong(6, value.getCourse());
        stmt.bindLong(7, value.getSize());
        stmt.bindLong(8, value.getYaw());
        stmt.bindLong(9, value.getPitch());
        stmt.bindLong(10, value.getRoll());
        if (value.getComments() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getComments());
        }
        // Bound as a plain long; the query's nullif is what turns a 0 here into NULL in the row.
        stmt.bindLong(12, value.getUid());
        if (value.getIdTrack() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getIdTrack());
        }
        stmt.bindLong(14, value.getCreated());
        if (value.getFilename() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFilename());
        }
      }
    };
    this.__deletionAdapterOfPicture = new EntityDeletionOrUpdateAdapter<Picture>(__db) {
      @Override
      public String createQuery() {
        // With only uid bound, a Picture whose uid matches no row deletes nothing and raises no
        // error.
        return "DELETE FROM `Picture` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Picture value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfPicture = new EntityDeletionOrUpdateAdapter<Picture>(__db) {
      @Override
      public String createQuery() {
        // uid appears twice. Position 12 sets it from the object, and position 16 selects the row.
        // Because both come from the same getUid() call, the key of the updated row stays
        // unchanged. OR ABORT makes a constraint failure throw instead of being skipped.
        return "UPDATE OR ABORT `Picture` SET `lat` = ?,`lon` = ?,`deviation` = ?,`elevation` = ?,`speed` = ?,`course` = ?,`size` = ?,`yaw` = ?,`pitch` = ?,`roll` = ?,`comments` = ?,`uid` = ?,`idtrack` = ?,`created` = ?,`filename` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Picture value) {
        stmt.bindDouble(1, value.getLat());
        stmt.bindDouble(2, value.getLon());
        stmt.bindDouble(3, value.getDeviation());
        stmt.bindLong(4, value.getElevation());
        stmt.bindDouble(5, value.getSpeed());
        stmt.bindLong(6, value.getCourse());
        stmt.bindLong(7, value.getSize());
        stmt.bindLong(8, value.getYaw());
        stmt.bindLong(9, value.getPitch());
        stmt.bindLong(10, value.getRoll());
        if (value.getComments() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getComments());
        }
        stmt.bindLong(12, value.getUid());
        if (value.getIdTrack() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getIdTrack());
        }
        stmt.bindLong(14, value.getCreated());
        if (value.getFilename() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFilename());
        }
        // Position 16 fills WHERE uid = ?, so it has to remain the last bind to match the
        // parameter order in the query.
        stmt.bindLong(16, value.getUid());
      }
    };
  }

  // Runs the insert on Room's executor and resumes the caller with the id that insertAndReturnId
  // returns. Passing true asks CoroutinesRoom to use the transaction executor.
  @Override
  public Object insert(final Picture picture, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in
        // the finally block rolls the insert back. The exception then propagates to the caller.
        __db.beginTransaction();
        try {
          // Executes the prepared INSERT with this picture bound and yields the new row's id,
          // which becomes the coroutine's result.
          long _result = __insertionAdapterOfPicture.insertAndReturnId(picture);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes the row carrying picture's uid inside a transaction and completes with Unit. The row
  // count that handle returns is not passed on, so the caller learns nothing about whether a row
  // existed.
  @Override
  public Object delete(final Picture picture, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the uid and executes the DELETE. A throw here skips
          // setTransactionSuccessful, so endTransaction rolls back.
          __deletionAdapterOfPicture.handle(picture);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Follows the same transaction pattern as delete. The row is found by uid, and a Picture whose
  // uid matches no row changes nothing and completes normally.
  @Override
  public Object update(final Picture picture, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfPicture.handle(picture);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns the earliest picture of a track created strictly after the given time. Example: with
  // pictures created at 100, 200 and 300, getNext(track, 100) returns the one at 200, and
  // getNext(track, 300) returns null. Because the comparison is a strict >, a second picture with
  // exactly the given created value is passed over.
  @Override
  public Object getNext(final long idTrack, final long created,
      final Continuation<? super Picture> continuation) {
    final String _sql = "SELECT * FROM picture where idtrack = ? AND created > ? ORDER BY created ASC LIMIT 1";
    // The pooled statement is acquired and bound immediately, on the caller's thread, with two
    // parameters. The Callable only reads from it and releases it once in the finally block; after
    // that it must not be used again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    _argIndex = 2;
    _statement.bindLong(_argIndex, created);
    // false means this read runs without a transaction of its own.
    return CoroutinesRoom.execute(__db, false, new Callable<Picture>() {
      @Override
      public Picture call() throws Exception {
        // Per DBUtil.query's parameters, the false and null arguments ask for no cursor copy and
        // no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by name, so the column order of SELECT * does not matter. A
          // column missing from the result throws here, before any row is read, and the finally
          // block still cleans up.
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfDeviation = CursorUtil.getColumnIndexOrThrow(_cursor, "deviation");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfYaw = CursorUtil.getColumnIndexOrThrow(_cursor, "yaw");
          final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
          final int _cursorIndexOfRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "roll");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfIdTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "idtrack");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final Picture _result;
          // LIMIT 1 leaves at most one row, so moveToFirst either lands on it or reports an empty
          // result, which becomes null.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final Long _tmpIdTrack;
            // idTrack is a nullable Long in Picture, so a NULL value is kept as null rather than
            // 0. Here the clause idtrack = ? already excludes NULL rows, because NULL never equals
            // a bound value.
            if (_cursor.isNull(_cursorIndexOfIdTrack)) {
              _tmpIdTrack = null;
            } else {
              _tmpIdTrack = _cursor.getLong(_cursorIndexOfIdTrack);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            // The constructor takes uid, idTrack, created and filename; the remaining eleven
            // columns are applied afterwards through setters.
            _result = new Picture(_tmpUid,_tmpIdTrack,_tmpCreated,_tmpFilename);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            _result.setLat(_tmpLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            _result.setLon(_tmpLon);
            // deviation and speed are written with bindDouble but read back with getFloat, so they
            // return at float precision.
            final float _tmpDeviation;
            _tmpDeviation = _cursor.getFloat(_cursorIndexOfDeviation);
            _result.setDeviation(_tmpDeviation);
            // elevation, course, yaw, pitch and roll are stored through bindLong but read with
            // getInt, so they come back as int values.
            final int _tmpElevation;
            _tmpElevation = _cursor.getInt(_cursorIndexOfElevation);
            _result.setElevation(_tmpElevation);
            final float _tmpSpeed;
            _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            _result.setSpeed(_tmpSpeed);
            final int _tmpCourse;
            _tmpCourse = _cursor.getInt(_cursorIndexOfCourse);
            _result.setCourse(_tmpCourse);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _result.setSize(_tmpSize);
            final int _tmpYaw;
            _tmpYaw = _cursor.getInt(_cursorIndexOfYaw);
            _result.setYaw(_tmpYaw);
            final int _tmpPitch;
            _tmpPitch = _cursor.getInt(_cursorIndexOfPitch);
            _result.setPitch(_tmpPitch);
            final int _tmpRoll;
            _tmpRoll = _cursor.getInt(_cursorIndexOfRoll);
            _result.setRoll(_tmpRoll);
            final String _tmpComments;
            _tmpComments = _cursor.getString(_cursorIndexOfComments);
            _result.setComments(_tmpComments);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both cleanup steps run whether the row was found, was absent, or the mapping threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the oldest picture of the track by created, or null when the track has none. With
  // pictures created at 100, 200 and 300 it returns the one at 100. If two pictures share the
  // lowest created value, SQL leaves unspecified which one comes back.
  @Override
  public Object getFirst(final long idTrack, final Continuation<? super Picture> continuation) {
    final String _sql = "SELECT * FROM picture where idtrack = ? ORDER BY created ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    return CoroutinesRoom.execute(__db, false, new Callable<Picture>() {
      @Override
      public Picture call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfDeviation = CursorUtil.getColumnIndexOrThrow(_cursor, "deviation");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfYaw = CursorUtil.getColumnIndexOrThrow(_cursor, "yaw");
          final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
          final int _cursorIndexOfRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "roll");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfIdTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "idtrack");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final Picture _result;
          // The row is mapped as in getNext: constructor fields first, then the eleven setter
          // fields.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final Long _tmpIdTrack;
            if (_cursor.isNull(_cursorIndexOfIdTrack)) {
              _tmpIdTrack = null;
            } else {
              _tmpIdTrack = _cursor.getLong(_cursorIndexOfIdTrack);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            _result = new Picture(_tmpUid,_tmpIdTrack,_tmpCreated,_tmpFilename);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            _result.setLat(_tmpLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            _result.setLon(_tmpLon);
            final float _tmpDeviation;
            _tmpDeviation = _cursor.getFloat(_cursorIndexOfDeviation);
            _result.setDeviation(_tmpDeviation);
            final int _tmpElevation;
            _tmpElevation = _cursor.getInt(_cursorIndexOfElevation);
            _result.setElevation(_tmpElevation);
            final float _tmpSpeed;
            _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            _result.setSpeed(_tmpSpeed);
            final int _tmpCourse;
            _tmpCourse = _cursor.getInt(_cursorIndexOfCourse);
            _result.setCourse(_tmpCourse);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _result.setSize(_tmpSize);
            final int _tmpYaw;
            _tmpYaw = _cursor.getInt(_cursorIndexOfYaw);
            _result.setYaw(_tmpYaw);
            final int _tmpPitch;
            _tmpPitch = _cursor.getInt(_cursorIndexOfPitch);
            _result.setPitch(_tmpPitch);
            final int _tmpRoll;
            _tmpRoll = _cursor.getInt(_cursorIndexOfRoll);
            _result.setRoll(_tmpRoll);
            final String _tmpComments;
            _tmpComments = _cursor.getString(_cursorIndexOfComments);
            _result.setComments(_tmpComments);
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

  // Returns the newest picture of the track through DESC order and LIMIT 1. From pictures created
  // at 100, 200 and 300 it returns the one at 300, and it returns null for a track with no
  // pictures.
  @Override
  public Object getLast(final long idTrack, final Continuation<? super Picture> continuation) {
    final String _sql = "SELECT * FROM picture where idtrack = ? ORDER BY created DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    return CoroutinesRoom.execute(__db, false, new Callable<Picture>() {
      @Override
      public Picture call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfDeviation = CursorUtil.getColumnIndexOrThrow(_cursor, "deviation");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfYaw = CursorUtil.getColumnIndexOrThrow(_cursor, "yaw");
          final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
          final int _cursorIndexOfRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "roll");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfIdTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "idtrack");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final Picture _result;
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final Long _tmpIdTrack;
            if (_cursor.isNull(_cursorIndexOfIdTrack)) {
              _tmpIdTrack = null;
            } else {
              _tmpIdTrack = _cursor.getLong(_cursorIndexOfIdTrack);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            _result = new Picture(_tmpUid,_tmpIdTrack,_tmpCreated,_tmpFilename);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            _result.setLat(_tmpLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            _result.setLon(_tmpLon);
            final float _tmpDeviation;
            _tmpDeviation = _cursor.getFloat(_cursorIndexOfDeviation);
            _result.setDeviation(_tmpDeviation);
            final int _tmpElevation;
            _tmpElevation = _cursor.getInt(_cursorIndexOfElevation);
            _result.setElevation(_tmpElevation);
            final float _tmpSpeed;
            _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            _result.setSpeed(_tmpSpeed);
            final int _tmpCourse;
            _tmpCourse = _cursor.getInt(_cursorIndexOfCourse);
            _result.setCourse(_tmpCourse);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _result.setSize(_tmpSize);
            final int _tmpYaw;
            _tmpYaw = _cursor.getInt(_cursorIndexOfYaw);
            _result.setYaw(_tmpYaw);
            final int _tmpPitch;
            _tmpPitch = _cursor.getInt(_cursorIndexOfPitch);
            _result.setPitch(_tmpPitch);
            final int _tmpRoll;
            _tmpRoll = _cursor.getInt(_cursorIndexOfRoll);
            _result.setRoll(_tmpRoll);
            final String _tmpComments;
            _tmpComments = _cursor.getString(_cursorIndexOfComments);
            _result.setComments(_tmpComments);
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

  @Override
  public Object getSize(final long idTrack, final Continuation<? super Long> continuation) {
    // SUM over no matching rows gives NULL in SQL, not 0, so a track without pictures yields null.
    // Pictures with sizes 1000 and 2500 yield 3500.
    final String _sql = "SELECT SUM(size) FROM picture where idtrack = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    return CoroutinesRoom.execute(__db, false, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An aggregate query without GROUP BY returns one row, so moveToFirst succeeds and the
          // outer else branch acts only as a guard.
          if(_cursor.moveToFirst()) {
            final Long _tmp;
            // Column 0 is the only column, and this null check is what carries the empty-track
            // case through to the caller as null.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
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

  @Override
  public Object getAmount(final long idTrack, final Continuation<? super Integer> continuation) {
    // COUNT(*) gives 0 for a track with no pictures, never NULL, so this completes with an Integer
    // in practice. getInt reads the count as an int.
    final String _sql = "SELECT COUNT(*) FROM picture where idtrack = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  // Lists the uids of a track in creation order. A track with no pictures yields an empty list
  // rather than null.
  @Override
  public Object getPictureIds(final long idTrack, final Continuation<? super List<Long>> continuation) {
    final String _sql = "SELECT uid FROM picture where idtrack = ? ORDER BY created ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    return CoroutinesRoom.execute(__db, false, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count before the loop. Starting from before the first
          // row, moveToNext visits each row exactly once.
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _item;
            // A NULL uid would be added as a null element rather than skipped, so the list length
            // always equals the number of rows read.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getLong(0);
            }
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

  // Runs the same COUNT(*) filter and the same reading logic as getAmount, so both return the same
  // number for a given track.
  @Override
  public Object getAmountPictureIds(final long idTrack,
      final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT(*) FROM picture where idtrack = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idTrack);
    return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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

  // Looks up a single picture by uid, completing with null when no row carries that uid.
  @Override
  public Object getPicture(final long id, final Continuation<? super Picture> continuation) {
    final String _sql = "SELECT * FROM picture where uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.execute(__db, false, new Callable<Picture>() {
      @Override
      public Picture call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfDeviation = CursorUtil.getColumnIndexOrThrow(_cursor, "deviation");
          final int _cursorIndexOfElevation = CursorUtil.getColumnIndexOrThrow(_cursor, "elevation");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfYaw = CursorUtil.getColumnIndexOrThrow(_cursor, "yaw");
          final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
          final int _cursorIndexOfRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "roll");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfIdTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "idtrack");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final Picture _result;
          // The row is mapped as in getNext: uid, idTrack, created and filename go to the
          // constructor, and the other eleven columns go through setters.
          if(_cursor.moveToFirst()) {
            final long _tmpUid;
            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
            final Long _tmpIdTrack;
            if (_cursor.isNull(_cursorIndexOfIdTrack)) {
              _tmpIdTrack = null;
            } else {
              _tmpIdTrack = _cursor.getLong(_cursorIndexOfIdTrack);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            _result = new Picture(_tmpUid,_tmpIdTrack,_tmpCreated,_tmpFilename);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            _result.setLat(_tmpLat);
            final double _tmpLon;
            _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            _result.setLon(_tmpLon);
            final float _tmpDeviation;
            _tmpDeviation = _cursor.getFloat(_cursorIndexOfDeviation);
            _result.setDeviation(_tmpDeviation);
            final int _tmpElevation;
            _tmpElevation = _cursor.getInt(_cursorIndexOfElevation);
            _result.setElevation(_tmpElevation);
            final float _tmpSpeed;
            _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            _result.setSpeed(_tmpSpeed);
            final int _tmpCourse;
            _tmpCourse = _cursor.getInt(_cursorIndexOfCourse);
            _result.setCourse(_tmpCourse);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _result.setSize(_tmpSize);
            final int _tmpYaw;
            _tmpYaw = _cursor.getInt(_cursorIndexOfYaw);
            _result.setYaw(_tmpYaw);
            final int _tmpPitch;
            _tmpPitch = _cursor.getInt(_cursorIndexOfPitch);
            _result.setPitch(_tmpPitch);
            final int _tmpRoll;
            _tmpRoll = _cursor.getInt(_cursorIndexOfRoll);
            _result.setRoll(_tmpRoll);
            final String _tmpComments;
            _tmpComments = _cursor.getString(_cursorIndexOfComments);
            _result.setComments(_tmpComments);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Runs even if the mapping above throws, for example on a missing column, so the cursor
          // is closed and the pooled statement is returned in every case.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}

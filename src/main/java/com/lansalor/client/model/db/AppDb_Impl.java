/*
 * Implements the Room database over two tables, Picture and Track, at schema version 8.
 * createOpenHelper gives the configured helper factory a RoomOpenHelper delegate that creates,
 * drops, validates and opens the schema. The invalidation tracker watches both tables so observers
 * learn of writes. clearAllTables empties both tables in one transaction and then compacts the
 * file, while the DAO getters lazily build one DAO of each kind per database and share it.
 */
package com.lansalor.client.model.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDb_Impl extends AppDb {
    /**
     * Null until first requested; volatile so the unlocked first check in the getters sees a fully
     * built DAO published by another thread.
     */
    private volatile PictureDao _pictureDao;
    private volatile TrackDao _trackDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper compares version 8 with the file's stored version to choose creation,
        // migration or plain validation; the first string after the delegate is the expected
        // identity hash and matches the value written by createAllTables.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // idtrack is the only column in either table without NOT NULL, and no foreign key
                // is declared, so nothing in the database ties it to Track rows.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Picture` (`lat` REAL NOT NULL, `lon` REAL NOT NULL, `deviation` REAL NOT NULL, `elevation` INTEGER NOT NULL, `speed` REAL NOT NULL, `course` INTEGER NOT NULL, `size` INTEGER NOT NULL, `yaw` INTEGER NOT NULL, `pitch` INTEGER NOT NULL, `roll` INTEGER NOT NULL, `comments` TEXT NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `idtrack` INTEGER, `created` INTEGER NOT NULL, `filename` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Track` (`closed` INTEGER NOT NULL, `state` INTEGER NOT NULL, `idUpload` TEXT NOT NULL, `tarSize` INTEGER NOT NULL, `lens` TEXT NOT NULL, `hfov` INTEGER NOT NULL, `vfov` INTEGER NOT NULL, `amountPictures` INTEGER NOT NULL, `sizePictures` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` TEXT NOT NULL, `created` INTEGER NOT NULL)");
                // The master table keeps a single row, id 42, whose hash is checked on later
                // opens; INSERT OR REPLACE keeps it to one row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0fa076c62ecc681bac862dea0503959b')");
            }

            // Used for destructive migration: both tables are dropped and each registered callback
            // gets onDestructiveMigration; mCallbacks may be null, so every hook checks it before
            // looping.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Picture`");
                _db.execSQL("DROP TABLE IF EXISTS `Track`");
                if (AppDb_Impl.this.mCallbacks != null) {
                    int _size = AppDb_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDb_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (AppDb_Impl.this.mCallbacks != null) {
                    int _size = AppDb_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDb_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open connection is stored first, then the invalidation tracker sets up its
                // tracking on it, and only then are callbacks notified, so a callback that queries
                // already has tracking in place.
                AppDb_Impl.this.mDatabase = _db;
                AppDb_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDb_Impl.this.mCallbacks != null) {
                    int _size = AppDb_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDb_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Picture is checked first and a mismatch returns at once, so Track is compared only
            // when Picture matches; a failure message shows the expected and the found
            // description.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsPicture = new HashMap<>(15);
                // Arguments are name, declared type, not-null flag, position in the primary key (0
                // for none), default value (none here) and an origin flag.
                _columnsPicture.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
                _columnsPicture.put("lon", new TableInfo.Column("lon", "REAL", true, 0, null, 1));
                _columnsPicture.put("deviation", new TableInfo.Column("deviation", "REAL", true, 0, null, 1));
                _columnsPicture.put("elevation", new TableInfo.Column("elevation", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
                _columnsPicture.put("course", new TableInfo.Column("course", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("yaw", new TableInfo.Column("yaw", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("pitch", new TableInfo.Column("pitch", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("roll", new TableInfo.Column("roll", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("comments", new TableInfo.Column("comments", "TEXT", true, 0, null, 1));
                _columnsPicture.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                // Must stay nullable to match the CREATE statement; a different flag here would
                // make validation fail on every open.
                _columnsPicture.put("idtrack", new TableInfo.Column("idtrack", "INTEGER", false, 0, null, 1));
                _columnsPicture.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, 1));
                _columnsPicture.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, 1));
                // The empty sets mean no foreign keys and no indices are expected, so a file that
                // has either would not match.
                TableInfo _infoPicture = new TableInfo("Picture", _columnsPicture, new HashSet(0), new HashSet(0));
                TableInfo _existingPicture = TableInfo.read(_db, "Picture");
                if (!_infoPicture.equals(_existingPicture)) {
                    return new RoomOpenHelper.ValidationResult(false, "Picture(com.lansalor.client.model.db.Picture).\n Expected:\n" + _infoPicture + "\n Found:\n" + _existingPicture);
                }
                HashMap<String, TableInfo.Column> _columnsTrack = new HashMap<>(12);
                _columnsTrack.put("closed", new TableInfo.Column("closed", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("idUpload", new TableInfo.Column("idUpload", "TEXT", true, 0, null, 1));
                _columnsTrack.put("tarSize", new TableInfo.Column("tarSize", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("lens", new TableInfo.Column("lens", "TEXT", true, 0, null, 1));
                _columnsTrack.put("hfov", new TableInfo.Column("hfov", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("vfov", new TableInfo.Column("vfov", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("amountPictures", new TableInfo.Column("amountPictures", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("sizePictures", new TableInfo.Column("sizePictures", "INTEGER", true, 0, null, 1));
                _columnsTrack.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsTrack.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, 1));
                _columnsTrack.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, 1));
                TableInfo _infoTrack = new TableInfo("Track", _columnsTrack, new HashSet(0), new HashSet(0));
                TableInfo _existingTrack = TableInfo.read(_db, "Track");
                // Picture already matched, so a matching Track makes the whole schema valid.
                if (_infoTrack.equals(_existingTrack)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "Track(com.lansalor.client.model.db.Track).\n Expected:\n" + _infoTrack + "\n Found:\n" + _existingTrack);
            }
        }, "0fa076c62ecc681bac862dea0503959b", "22124a64541225228c5c7e77868b3971");
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped, so only writes to Picture and Track themselves
        // invalidate observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "Picture", "Track");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread unless the database allows main-thread queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so if either throws, neither table is emptied.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Picture`");
            _db.execSQL("DELETE FROM `Track`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even after a failure: a full WAL checkpoint moves logged pages into the main
            // file, and the returned cursor is closed at once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction; if the caller had an outer transaction
            // open, it is still active here and compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PictureDao pictureDao() {
        // Lock-free fast path once the DAO exists; otherwise the field is rechecked under the
        // lock, so racing threads still build only one instance.
        if (this._pictureDao != null) {
            return this._pictureDao;
        }
        synchronized (this) {
            if (this._pictureDao == null) {
                this._pictureDao = new PictureDao_Impl(this);
            }
        }
        return this._pictureDao;
    }

    @Override
    public TrackDao trackDao() {
        // Same double-checked scheme as pictureDao, on the same monitor.
        if (this._trackDao != null) {
            return this._trackDao;
        }
        synchronized (this) {
            if (this._trackDao == null) {
                this._trackDao = new TrackDao_Impl(this);
            }
        }
        return this._trackDao;
    }
}

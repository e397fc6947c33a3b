/*
 * Stores and reads GPS positions for locks in the LOCKGPSDATA table of a RoomDatabase. The
 * constructor builds one insert adapter and two reusable delete statements, all tied to the same
 * database. Each write method runs its statement inside its own transaction. Reads select every
 * row whose id matches the argument and map each row to a LockGPSData, converting the timestamp
 * through Converters. They come either as a blocking call or as LiveData that re-queries when the
 * table changes. checkTheLimit trims the table by timestamp across all ids, not per id.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.LockGPSData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockGPSDao_Impl implements LockGPSDao {
    private final RoomDatabase __db;

    // Inserts one LockGPSData per call; its bind method fills the five placeholders in the column
    // order of the INSERT text.
    private final EntityInsertionAdapter<LockGPSData> __insertionAdapterOfLockGPSData;

    // Compiled once and reused: acquire hands out the statement and release returns it, so each
    // use must release it in a finally block.
    private final SharedSQLiteStatement __preparedStmtOfDeleteLockGPSData;

    private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

    public LockGPSDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLockGPSData = new EntityInsertionAdapter<LockGPSData>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends a gpsId of 0 as NULL, so a key of 0 is never stored as 0.
                // INSERT OR ABORT makes a constraint conflict throw instead of replacing the
                // existing row.
                return "INSERT OR ABORT INTO `LockGPSData` (`gpsId`,`id`,`LONGITUDE`,`LATITUDE`,`TIMESTAMP`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LockGPSData value) {
                stmt.bindLong(1, value.getGpsId());
                stmt.bindLong(2, value.getId());
                // Positions 3 and 4 follow the column list, LONGITUDE then LATITUDE, so swapping
                // these two calls would store each coordinate in the other's column.
                stmt.bindDouble(3, value.getLongitude());
                stmt.bindDouble(4, value.getLatitude());
                // A null result from the converter is stored as SQL NULL in TIMESTAMP.
                final Long _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
            }
        };
        this.__preparedStmtOfDeleteLockGPSData = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM LOCKGPSDATA WHERE id LIKE ?";
                return _query;
            }
        };
        this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The subquery takes the 100 largest TIMESTAMP values over the whole table, for
                // all lock ids together, and every row whose timestamp is not among them is
                // deleted. When timestamps repeat, more than 100 rows can remain: with 101 rows
                // where the 100th and 101st share a timestamp, all 101 are kept.
                final String _query = "DELETE FROM LOCKGPSDATA WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKGPSDATA ORDER BY TIMESTAMP DESC LIMIT 100)";
                return _query;
            }
        };
    }

    @Override
    public void addLockGPSData(final LockGPSData lockGPSData) {
        // Enforces Room's rule against blocking calls inside a suspending transaction, and does so
        // before any transaction is opened here.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfLockGPSData.insert(lockGPSData);
            // Without this mark, endTransaction rolls the insert back, so an exception from
            // insert, such as an ABORT conflict, leaves the table unchanged and reaches the
            // caller.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteLockGPSData(final int id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockGPSData.acquire();
        // The argument is bound before the transaction starts. LIKE with no wildcards compares the
        // id as text, so 5 matches an id of 5 but not 15.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            // Deletes every row for that id, however many there are; zero matching rows is not an
            // error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after the transaction ends, even when the delete throws, so the shared
            // statement is free for the next call.
            __preparedStmtOfDeleteLockGPSData.release(_stmt);
        }
    }

    @Override
    public void checkTheLimit() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfCheckTheLimit.acquire();
        // The trim runs as one transaction, so either every excess row is removed or none is.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfCheckTheLimit.release(_stmt);
        }
    }

    @Override
    public LiveData<List<LockGPSData>> observeLockGPSData(final int id) {
        final String _sql = "SELECT * FROM LOCKGPSDATA WHERE id LIKE ?";
        // The query holds one bound argument, and this same statement object is reused on every
        // re-run of the LiveData.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Room re-runs the Callable whenever a write invalidates LOCKGPSDATA. The false flag means
        // the read is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"LOCKGPSDATA"}, false, new Callable<List<LockGPSData>>() {
            @Override
            public List<LockGPSData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name because SELECT * fixes no order; a
                    // missing column throws.
                    final int _cursorIndexOfGpsId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsId");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LONGITUDE");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LATITUDE");
                    final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
                    // getCount sizes the list up front. An id with no rows yields an empty list,
                    // never null.
                    final List<LockGPSData> _result = new ArrayList<LockGPSData>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final double _tmpLongitude;
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        final double _tmpLatitude;
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        final ZonedDateTime _tmpZdt;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfZdt)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfZdt);
                        }
                        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
                        // The constructor takes no gpsId, so the key is set afterwards from its
                        // own column.
                        final LockGPSData _item = new LockGPSData(_tmpId,_tmpLongitude,_tmpLatitude,_tmpZdt);
                        final int _tmpGpsId;
                        _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
                        _item.setGpsId(_tmpGpsId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query statement goes back to Room's pool only when the Callable is
                // garbage-collected, because the LiveData may run it many times.
                _statement.release();
            }
        });
    }

    // Returns the first matching row, or null when the id has none. With several rows for one id,
    // the query has no ORDER BY, so SQLite decides which row comes first.
    @Override
    public LockGPSData getLockGPS(final int id) {
        final String _sql = "SELECT * FROM LOCKGPSDATA WHERE id LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Runs on the calling thread and blocks it until the cursor has been read.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfGpsId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsId");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LONGITUDE");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LATITUDE");
            final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
            final LockGPSData _result;
            if(_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                final ZonedDateTime _tmpZdt;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfZdt)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfZdt);
                }
                _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
                _result = new LockGPSData(_tmpId,_tmpLongitude,_tmpLatitude,_tmpZdt);
                final int _tmpGpsId;
                _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
                _result.setGpsId(_tmpGpsId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Both the cursor and the query statement are freed in finally. The LiveData variant
            // differs: it keeps its statement for re-runs.
            _statement.release();
        }
    }

    // Uses the same query and mapping as observeLockGPSData but runs once on the calling thread;
    // the list order is SQLite's, since no ORDER BY is given.
    @Override
    public List<LockGPSData> getLockGPSData(final int id) {
        final String _sql = "SELECT * FROM LOCKGPSDATA WHERE id LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfGpsId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsId");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LONGITUDE");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LATITUDE");
            final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
            final List<LockGPSData> _result = new ArrayList<LockGPSData>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                final ZonedDateTime _tmpZdt;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfZdt)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfZdt);
                }
                _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
                final LockGPSData _item = new LockGPSData(_tmpId,_tmpLongitude,_tmpLatitude,_tmpZdt);
                final int _tmpGpsId;
                _tmpGpsId = _cursor.getInt(_cursorIndexOfGpsId);
                _item.setGpsId(_tmpGpsId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Reports no converter classes for the database to supply; Converters is reached here only
    // through static calls.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

/*
 * Stores and reads lock states in the LOCKSTATE table, grouped by id and keyed by lockstateId.
 * Each row holds a state code, a timestamp, an optional error code and a latitude/longitude pair.
 * The constructor prepares one insert adapter and two reusable delete statements on the shared
 * RoomDatabase. Each write opens its own transaction, and each read maps rows back into Lockstate
 * objects. Reads for one id come in three forms: LiveData that re-queries on table changes, a
 * single first row, and a full list. checkTheLimit trims the table to the newest timestamps over
 * all ids.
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
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LockstateDao_Impl implements LockstateDao {
    private final RoomDatabase __db;

    // Fills seven placeholders per Lockstate, in the order of the INSERT column list.
    private final EntityInsertionAdapter<Lockstate> __insertionAdapterOfLockstate;

    private final SharedSQLiteStatement __preparedStmtOfDeleteLockstates;

    private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

    public LockstateDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLockstate = new EntityInsertionAdapter<Lockstate>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) passes a lockstateId of 0 as NULL. ABORT turns a constraint
                // conflict into an exception that rolls back the enclosing transaction.
                return "INSERT OR ABORT INTO `Lockstate` (`lockstateId`,`id`,`STATE`,`TIMESTAMP`,`LOCK_ERROR`,`LOCKSTATE_LAT`,`LOCKSTATE_LONG`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Lockstate value) {
                stmt.bindLong(1, value.getLockstateId());
                stmt.bindLong(2, value.getId());
                stmt.bindLong(3, value.getState());
                // A null result from the converter is written as SQL NULL, so TIMESTAMP may hold
                // NULL.
                final Long _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                // getLockError is compared with null before binding, which keeps it from being
                // unboxed and lets the column store NULL.
                if(value.getLockError() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getLockError());
                }
                // Latitude goes to LOCKSTATE_LAT at position 6 and longitude to LOCKSTATE_LONG at
                // position 7, matching the column list.
                stmt.bindDouble(6, value.getLatitude());
                stmt.bindDouble(7, value.getLongitude());
            }
        };
        this.__preparedStmtOfDeleteLockstates = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every state stored for one id, matched with LIKE.
                final String _query = "DELETE FROM LOCKSTATE WHERE id LIKE ?";
                return _query;
            }
        };
        this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Keeps only rows whose TIMESTAMP is among the 100 largest values in the whole
                // table, across all ids. When values repeat, more than 100 rows survive: with 101
                // rows where the 100th and 101st share a timestamp, all 101 are kept.
                final String _query = "DELETE FROM LOCKSTATE WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKSTATE ORDER BY TIMESTAMP DESC LIMIT 100)";
                return _query;
            }
        };
    }

    @Override
    public void addLockstate(final Lockstate lockstate) {
        // Must not be called inside a suspending Room transaction; the assertion runs before this
        // method opens its own transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfLockstate.insert(lockstate);
            // Marks the insert for commit. If insert throws, endTransaction rolls it back and the
            // exception reaches the caller.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteLockstates(final int id) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction; release in finally hands it
        // back for the next call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockstates.acquire();
        int _argIndex = 1;
        // LIKE with no wildcards compares the id as text, so 7 matches an id of 7 but not 17.
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            // The count of deleted rows is discarded. An id with no rows deletes nothing and
            // raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLockstates.release(_stmt);
        }
    }

    @Override
    public void checkTheLimit() {
        __db.assertNotSuspendingTransaction();
        // No arguments are bound, and the whole trim runs in one transaction, so it removes either
        // all excess rows or none.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCheckTheLimit.acquire();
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
    public LiveData<List<Lockstate>> observeLockstateData(final int id) {
        final String _sql = "SELECT * FROM LOCKSTATE WHERE id LIKE ?";
        // The bound statement lives as long as the LiveData and is reused on every re-query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Room re-runs the Callable whenever a write invalidates LOCKSTATE. The false flag means
        // the read is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"LOCKSTATE"}, false, new Callable<List<Lockstate>>() {
            @Override
            public List<Lockstate> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indices are found by column name because SELECT * fixes no order; a missing
                    // column throws.
                    final int _cursorIndexOfLockstateId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockstateId");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
                    final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
                    final int _cursorIndexOfLockError = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ERROR");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LAT");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LONG");
                    // getCount sizes the list up front. An id without rows yields an empty list
                    // rather than null.
                    final List<Lockstate> _result = new ArrayList<Lockstate>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        final ZonedDateTime _tmpZdt;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfZdt)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfZdt);
                        }
                        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
                        final Integer _tmpLockError;
                        // A NULL LOCK_ERROR maps to a null Integer rather than 0, so a missing
                        // value stays distinct from a stored 0.
                        if (_cursor.isNull(_cursorIndexOfLockError)) {
                            _tmpLockError = null;
                        } else {
                            _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
                        }
                        // The constructor takes only id, state, time and error. The key and both
                        // coordinates are filled in afterwards by setters, so these lines must
                        // stay after it.
                        final Lockstate _item = new Lockstate(_tmpId,_tmpState,_tmpZdt,_tmpLockError);
                        final int _tmpLockstateId;
                        _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
                        _item.setLockstateId(_tmpLockstateId);
                        final double _tmpLatitude;
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        _item.setLatitude(_tmpLatitude);
                        final double _tmpLongitude;
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        _item.setLongitude(_tmpLongitude);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query statement goes back to Room only when the Callable is collected,
                // because the LiveData may run it many times.
                _statement.release();
            }
        });
    }

    // Matches on the id column, not lockstateId, and returns the first matching row, or null when
    // none match. With several rows, the query has no ORDER BY, so SQLite decides which one comes
    // first.
    @Override
    public Lockstate getLockstateById(final int id) {
        final String _sql = "SELECT * FROM LOCKSTATE WHERE id LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Runs on the calling thread and blocks it for the whole read.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfLockstateId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockstateId");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
            final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
            final int _cursorIndexOfLockError = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ERROR");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LAT");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LONG");
            final Lockstate _result;
            if(_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                final ZonedDateTime _tmpZdt;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfZdt)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfZdt);
                }
                _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
                final Integer _tmpLockError;
                if (_cursor.isNull(_cursorIndexOfLockError)) {
                    _tmpLockError = null;
                } else {
                    _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
                }
                _result = new Lockstate(_tmpId,_tmpState,_tmpZdt,_tmpLockError);
                final int _tmpLockstateId;
                _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
                _result.setLockstateId(_tmpLockstateId);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _result.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _result.setLongitude(_tmpLongitude);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Cursor and statement are freed in finally on every path, including an exception
            // thrown during mapping.
            _statement.release();
        }
    }

    // Uses the same mapping as observeLockstateData but as one blocking read. The row order is
    // SQLite's, since no ORDER BY is given.
    @Override
    public List<Lockstate> getLockstatesById(final int id) {
        final String _sql = "SELECT * FROM LOCKSTATE WHERE id LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfLockstateId = CursorUtil.getColumnIndexOrThrow(_cursor, "lockstateId");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
            final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
            final int _cursorIndexOfLockError = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ERROR");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LAT");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKSTATE_LONG");
            final List<Lockstate> _result = new ArrayList<Lockstate>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                final ZonedDateTime _tmpZdt;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfZdt)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfZdt);
                }
                _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
                final Integer _tmpLockError;
                if (_cursor.isNull(_cursorIndexOfLockError)) {
                    _tmpLockError = null;
                } else {
                    _tmpLockError = _cursor.getInt(_cursorIndexOfLockError);
                }
                final Lockstate _item = new Lockstate(_tmpId,_tmpState,_tmpZdt,_tmpLockError);
                final int _tmpLockstateId;
                _tmpLockstateId = _cursor.getInt(_cursorIndexOfLockstateId);
                _item.setLockstateId(_tmpLockstateId);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.setLongitude(_tmpLongitude);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Lists no converter classes the database must provide; Converters is used here only through
    // static calls.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

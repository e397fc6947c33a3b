/*
 * Stores Lock objects in a SQLite table through Room's runtime helpers and turns its rows back
 * into Lock objects, mapping 25 columns in both directions. The constructor builds an insert
 * adapter, an update adapter keyed by id and two reusable delete statements once. Each write
 * method runs one of them inside a transaction that is marked successful only after the statement
 * returns, so a thrown error rolls the write back. Each read method binds a pooled query, looks up
 * every column index once, converts each row into a Lock and closes the cursor in finally. Two
 * overrides run base-class logic inside one transaction.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Binds Lock fields to positional SQL parameters and reads them back by column name. The two
 * binders and the five cursor readers all depend on the same 25 column names, so adding or
 * renaming a column means changing all of them together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LockDao_Impl extends LockDao {
    // Database handle shared by every adapter, statement and query in this class; every
    // transaction here begins and ends on it.
    private final RoomDatabase __db;

    // Reusable insert helper that holds the INSERT text and the binder filling its 25 parameters
    // from a Lock; addLock and addLocks are its only users.
    private final EntityInsertionAdapter<Lock> __insertionAdapterOfLock;

    // Reusable update helper that rewrites every column of the row whose id equals the Lock's id;
    // only updateLock uses it.
    private final EntityDeletionOrUpdateAdapter<Lock> __updateAdapterOfLock;

    // Shared DELETE for one id; each removeLockById call acquires, binds, executes and releases
    // it, so the compiled statement can be reused.
    private final SharedSQLiteStatement __preparedStmtOfRemoveLockById;

    // Shared DELETE with no parameters that clears every row flagged as GPS; only
    // removeAllGPSLocks uses it.
    private final SharedSQLiteStatement __preparedStmtOfRemoveAllGPSLocks;

    // Only wires the helpers to the given database and runs no SQL. Each createQuery supplies its
    // text only when its helper first needs a compiled statement.
    public LockDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Anonymous subclass that supplies the SQL text and the binder; Room's insert helpers call
        // bind for each Lock just before executing the statement.
        this.__insertionAdapterOfLock = new EntityInsertionAdapter<Lock>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict, such as an id already present, stop the
                // statement with an exception instead of replacing the row. nullif(?, 0) stores
                // NULL in place of an id of 0, so a Lock with id 0 is not saved under a literal
                // key of 0; for an integer primary key SQLite then assigns the next rowid. An id
                // of 7 is written as 7. The 25 placeholders follow the column list from left to
                // right.
                return "INSERT OR ABORT INTO `Lock` (`id`,`MAC_ADDRESS`,`LOCK_ID`,`LOCK_NAME`,`NICKNAME`,`PERSONAL_CODE`,`LONG_TERM`,`SHARE_CODE`,`BATTERY_LEVEL`,`LAST_LOCK_STATE`,`FIRMWARE_VERSION`,`HARDWARE_VERSION`,`LAST_POSITION_LANG`,`LAST_POSITION_LAT`,`DO_NOT_DISTURB_MODE`,`IS_I_LOCK_IT_PLUS`,`IS_FIRMWARE_DOWNLOADED`,`IS_LOGGING_ON`,`FIREBASE_ANALYTICS_SEND`,`IS_NO_BOND`,`IS_GPS`,`UNIQUE_GPS_ID`,`AUTH_ID`,`EXPIRE_DATE`,`HARDWARE_ID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Parameter positions are 1-based and follow the column list above. Position 1 is id,
            // 2 to 8 are the first seven text columns, 9 to 14 the numbers, 15 to 21 the flags,
            // and 22 to 25 the last four text columns.
            @Override
            public void bind(SupportSQLiteStatement stmt, Lock value) {
                // The id always goes in as a number and never as NULL; the nullif in the SQL, not
                // this binder, is what turns 0 into NULL.
                stmt.bindLong(1, value.getId());
                // Every nullable text field takes this two-way branch, so a missing value is
                // stored as SQL NULL rather than passed to bindString. The readers check isNull
                // and give back null, so a null survives a round trip.
                if (value.getMacAddress() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMacAddress());
                }
                if (value.getLockId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLockId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                if (value.getNickName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNickName());
                }
                if (value.getPersCode() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPersCode());
                }
                if (value.getLongTerm() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getLongTerm());
                }
                if (value.getShareCode() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getShareCode());
                }
                // The int getters are bound without a null check and widened to long; a battery
                // level of 85 is stored as the integer 85.
                stmt.bindLong(9, value.getBatteryLevel());
                stmt.bindLong(10, value.getLockState());
                stmt.bindLong(11, value.getFirmwareVersion());
                stmt.bindLong(12, value.getHardwareVersion());
                // Longitude goes to LAST_POSITION_LANG at position 13 and latitude to
                // LAST_POSITION_LAT at position 14. The readers fetch both by these names, so
                // swapping the two positions here would swap the coordinates of every saved Lock.
                stmt.bindDouble(13, value.getGpsLong());
                stmt.bindDouble(14, value.getGpsLat());
                // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for
                // false; the readers treat any nonzero value as true.
                final int _tmp = value.isDoNotDisturbModeActivated() ? 1 : 0;
                stmt.bindLong(15, _tmp);
                final int _tmp_1 = value.isILockITPlus() ? 1 : 0;
                stmt.bindLong(16, _tmp_1);
                final int _tmp_2 = value.isFirmwareDownloaded() ? 1 : 0;
                stmt.bindLong(17, _tmp_2);
                final int _tmp_3 = value.isLogginOn() ? 1 : 0;
                stmt.bindLong(18, _tmp_3);
                final int _tmp_4 = value.isFirebaseAnalyticsSend() ? 1 : 0;
                stmt.bindLong(19, _tmp_4);
                final int _tmp_5 = value.isNoBond() ? 1 : 0;
                stmt.bindLong(20, _tmp_5);
                // IS_GPS is written as exactly 1 or 0. This lets the GPS select and the GPS
                // delete, which both filter on the value 1, find every Lock saved here with
                // isGPS() true.
                final int _tmp_6 = value.isGPS() ? 1 : 0;
                stmt.bindLong(21, _tmp_6);
                // The last four text fields follow the same null-to-NULL rule as positions 2 to 8.
                if (value.getUniqueGPSId() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getUniqueGPSId());
                }
                if (value.getAuthId() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getAuthId());
                }
                if (value.getExpireDate() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getExpireDate());
                }
                if (value.getHardwareId() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getHardwareId());
                }
            }
        };
        // Update helper; handle() acquires this statement, binds one Lock to it, executes it once
        // and releases it.
        this.__updateAdapterOfLock = new EntityDeletionOrUpdateAdapter<Lock>(__db) {
            @Override
            public String createQuery() {
                // Sets all 25 columns, id included, to the Lock's values in the row whose current
                // id equals the 26th parameter. Both values come from getId(), so the key never
                // changes. There is no nullif here, so a Lock with id 0 updates only a row whose
                // id really is 0. OR ABORT turns a constraint conflict into an exception.
                return "UPDATE OR ABORT `Lock` SET `id` = ?,`MAC_ADDRESS` = ?,`LOCK_ID` = ?,`LOCK_NAME` = ?,`NICKNAME` = ?,`PERSONAL_CODE` = ?,`LONG_TERM` = ?,`SHARE_CODE` = ?,`BATTERY_LEVEL` = ?,`LAST_LOCK_STATE` = ?,`FIRMWARE_VERSION` = ?,`HARDWARE_VERSION` = ?,`LAST_POSITION_LANG` = ?,`LAST_POSITION_LAT` = ?,`DO_NOT_DISTURB_MODE` = ?,`IS_I_LOCK_IT_PLUS` = ?,`IS_FIRMWARE_DOWNLOADED` = ?,`IS_LOGGING_ON` = ?,`FIREBASE_ANALYTICS_SEND` = ?,`IS_NO_BOND` = ?,`IS_GPS` = ?,`UNIQUE_GPS_ID` = ?,`AUTH_ID` = ?,`EXPIRE_DATE` = ?,`HARDWARE_ID` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Lock value) {
                // Positions 1 to 25 are bound exactly as in the insert binder, so a change to the
                // order in one binder has to be copied to the other.
                stmt.bindLong(1, value.getId());
                if (value.getMacAddress() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMacAddress());
                }
                if (value.getLockId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLockId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                if (value.getNickName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getNickName());
                }
                if (value.getPersCode() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPersCode());
                }
                if (value.getLongTerm() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getLongTerm());
                }
                if (value.getShareCode() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getShareCode());
                }
                stmt.bindLong(9, value.getBatteryLevel());
                stmt.bindLong(10, value.getLockState());
                stmt.bindLong(11, value.getFirmwareVersion());
                stmt.bindLong(12, value.getHardwareVersion());
                stmt.bindDouble(13, value.getGpsLong());
                // The same coordinate mapping as the insert: longitude at 13 and latitude at 14.
                stmt.bindDouble(14, value.getGpsLat());
                final int _tmp = value.isDoNotDisturbModeActivated() ? 1 : 0;
                stmt.bindLong(15, _tmp);
                final int _tmp_1 = value.isILockITPlus() ? 1 : 0;
                stmt.bindLong(16, _tmp_1);
                final int _tmp_2 = value.isFirmwareDownloaded() ? 1 : 0;
                stmt.bindLong(17, _tmp_2);
                final int _tmp_3 = value.isLogginOn() ? 1 : 0;
                stmt.bindLong(18, _tmp_3);
                final int _tmp_4 = value.isFirebaseAnalyticsSend() ? 1 : 0;
                stmt.bindLong(19, _tmp_4);
                final int _tmp_5 = value.isNoBond() ? 1 : 0;
                stmt.bindLong(20, _tmp_5);
                final int _tmp_6 = value.isGPS() ? 1 : 0;
                stmt.bindLong(21, _tmp_6);
                if (value.getUniqueGPSId() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getUniqueGPSId());
                }
                if (value.getAuthId() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getAuthId());
                }
                if (value.getExpireDate() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getExpireDate());
                }
                if (value.getHardwareId() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getHardwareId());
                }
                // Position 26 is the WHERE key. A Lock with id 12 rewrites the row with id 12; if
                // no such row exists, the statement changes nothing and raises no error.
                stmt.bindLong(26, value.getId());
            }
        };
        this.__preparedStmtOfRemoveLockById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The table is written LOCK here and `Lock` in the adapters; SQLite matches table
                // names regardless of case, so both name the same table. The id is compared with
                // =, unlike the LIKE used by getLockById.
                final String _query = "DELETE FROM LOCK WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfRemoveAllGPSLocks = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Uses = 1, so only rows whose IS_GPS holds exactly 1 are removed; a NULL or 0
                // flag keeps the row.
                final String _query = "DELETE FROM LOCK WHERE IS_GPS = 1";
                return _query;
            }
        };
    }

    // Inserts one Lock and returns the rowid SQLite reports for the new row, which is the key when
    // id is an integer primary key. With id 0 passed in, the result is the new key, for example 5
    // when 4 is the largest id ever used. With id 9 passed in, it is 9.
    @Override
    public long addLock(Lock lock) {
        // Room's guard that throws if this blocking call is made inside a coroutine-based
        // transaction. It runs before beginTransaction, so a failure leaves no transaction open.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A conflict under OR ABORT throws here. setTransactionSuccessful is then skipped, and
            // the finally block rolls back before the exception reaches the caller.
            long _result = __insertionAdapterOfLock.insertAndReturnId(lock);
            // Must come after the insert and before endTransaction, because endTransaction commits
            // only when this flag has been set.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // Commits when the flag is set and rolls back otherwise; it runs on both the normal
            // path and the exception path.
            __db.endTransaction();
        }
    }

    // Inserts the whole list in one transaction. If the second of three Locks clashes with an
    // existing id, the exception also undoes the first insert and none of the three is stored. An
    // empty list inserts nothing and commits an empty transaction. The new keys are not returned.
    @Override
    public void addLocks(List<Lock> locks) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The adapter binds and executes its one compiled statement for each list element in
            // turn.
            __insertionAdapterOfLock.insert(locks);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Rewrites the stored row that has the Lock's id. A Lock whose id is in no row leaves the
    // table as it was, and the call still returns normally.
    @Override
    public void updateLock(Lock lock) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle reports how many rows changed, but this method discards that count, so a miss
            // passes silently.
            __updateAdapterOfLock.handle(lock);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Runs the base class's list handling inside one transaction. Any write method of this DAO
    // that it calls begins a nested transaction that joins this one, so all of its changes commit
    // together or, if anything throws, roll back together.
    @Override
    public void checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(List<Lock> lockList) {
        __db.beginTransaction();
        try {
            super.checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(lockList);
            // Reached only if the base method returns without throwing. A thrown exception skips
            // it, and endTransaction then undoes every change made since beginTransaction.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Lock updateAndGetNewLock(Lock lock, int lockId) {
        // Same wrapping as above. If the base class throws, its update is rolled back and the
        // exception reaches the caller. lockId is passed through unchanged.
        __db.beginTransaction();
        try {
            // The returned Lock is captured here, but the commit happens in the finally block, so
            // the caller gets it only after the transaction has ended.
            Lock _result = super.updateAndGetNewLock(lock, lockId);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Deletes the row with the given id. An id that matches no row deletes nothing, and nothing
    // reports that.
    @Override
    public void removeLockById(int id) {
        __db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, or a fresh one while another caller
        // holds it, so every acquire must be paired with a release.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveLockById.acquire();
        int _argIndex = 1;
        // The single placeholder is bound before the transaction starts; binding only fills the
        // statement's parameter.
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            // Returns the number of deleted rows, which is ignored here. For id 3 with one
            // matching row it would be 1, and with no match 0.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release follows endTransaction in the same finally block, so the shared statement is
            // handed back even when the delete throws.
            __preparedStmtOfRemoveLockById.release(_stmt);
        }
    }

    // Deletes every row flagged as GPS with one statement in one transaction; if no row is
    // flagged, the table is unchanged.
    @Override
    public void removeAllGPSLocks() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllGPSLocks.acquire();
        __db.beginTransaction();
        try {
            // For a table holding three Locks whose IS_GPS values are 1, 0 and 1, this removes the
            // first and third and keeps the second.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            // Same ordering as in removeLockById: the transaction ends first, then the statement
            // is released, whether or not the delete threw.
            __db.endTransaction();
            __preparedStmtOfRemoveAllGPSLocks.release(_stmt);
        }
    }

    // Returns every stored Lock in whatever order SQLite yields, since the query has no ORDER BY.
    // An empty table gives an empty list, never null.
    @Override
    public List<Lock> getAllLocks() {
        final String _sql = "SELECT * FROM LOCK";
        // Takes a pooled query object sized for zero arguments, matching the SQL's lack of
        // placeholders; the object goes back to the pool in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Opens the cursor without a transaction of its own; the cursor stays open until the
        // finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the row loop, so the loop does
            // not depend on the column order that SELECT * yields. A missing column throws here,
            // before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
            final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
            final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
            final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
            final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
            final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
            final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
            final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
            final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
            final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
            final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
            final int _cursorIndexOfDoNotDisturbModeActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
            final int _cursorIndexOfIsILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
            final int _cursorIndexOfIsFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
            final int _cursorIndexOfIsLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
            final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
            final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
            final int _cursorIndexOfIsGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
            final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
            final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
            final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
            final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
            // The capacity is set to the row count so the list does not need to grow while it is
            // filled.
            final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Lock _item;
                final int _tmpId;
                // The id is read as an int, although the binders write it with bindLong.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpMacAddress;
                // A NULL column becomes null, and any stored text comes back as that text.
                if (_cursor.isNull(_cursorIndexOfMacAddress)) {
                    _tmpMacAddress = null;
                } else {
                    _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                }
                final String _tmpLockId;
                if (_cursor.isNull(_cursorIndexOfLockId)) {
                    _tmpLockId = null;
                } else {
                    _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpNickName;
                if (_cursor.isNull(_cursorIndexOfNickName)) {
                    _tmpNickName = null;
                } else {
                    _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
                }
                final String _tmpPersCode;
                if (_cursor.isNull(_cursorIndexOfPersCode)) {
                    _tmpPersCode = null;
                } else {
                    _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
                }
                final String _tmpShareCode;
                if (_cursor.isNull(_cursorIndexOfShareCode)) {
                    _tmpShareCode = null;
                } else {
                    _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
                }
                // Numeric columns are read without an isNull check.
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                final int _tmpLockState;
                _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
                final int _tmpFirmwareVersion;
                _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
                final int _tmpHardwareVersion;
                _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
                final double _tmpGpsLong;
                // Coordinates are fetched by column name, so longitude comes from
                // LAST_POSITION_LANG and latitude from LAST_POSITION_LAT, matching where the
                // binders put them.
                _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
                final double _tmpGpsLat;
                _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
                // Flags come back through != 0, so a stored 1 reads as true, 0 as false, and any
                // other nonzero value, such as 2, also as true.
                final boolean _tmpDoNotDisturbModeActivated;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
                _tmpDoNotDisturbModeActivated = _tmp != 0;
                final boolean _tmpIsILockITPlus;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsILockITPlus);
                _tmpIsILockITPlus = _tmp_1 != 0;
                final boolean _tmpIsFirmwareDownloaded;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFirmwareDownloaded);
                _tmpIsFirmwareDownloaded = _tmp_2 != 0;
                final boolean _tmpIsLogginOn;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsLogginOn);
                _tmpIsLogginOn = _tmp_3 != 0;
                final boolean _tmpFirebaseAnalyticsSend;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
                _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
                final boolean _tmpNoBond;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
                _tmpNoBond = _tmp_5 != 0;
                final boolean _tmpIsGPS;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsGPS);
                _tmpIsGPS = _tmp_6 != 0;
                final String _tmpUniqueGPSId;
                if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
                    _tmpUniqueGPSId = null;
                } else {
                    _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
                }
                final String _tmpAuthId;
                if (_cursor.isNull(_cursorIndexOfAuthId)) {
                    _tmpAuthId = null;
                } else {
                    _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
                }
                final String _tmpExpireDate;
                if (_cursor.isNull(_cursorIndexOfExpireDate)) {
                    _tmpExpireDate = null;
                } else {
                    _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
                }
                final String _tmpHardwareId;
                if (_cursor.isNull(_cursorIndexOfHardwareId)) {
                    _tmpHardwareId = null;
                } else {
                    _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
                }
                // The constructor takes its arguments in a different order from the column list.
                // Latitude comes before longitude, the firmware and hardware versions follow the
                // coordinates, the flags are reordered, and the auth id comes before the unique
                // GPS id. LONG_TERM is not an argument at all.
                _item = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpIsILockITPlus,_tmpIsLogginOn,_tmpNoBond,_tmpIsGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
                // LONG_TERM is read after the object exists and applied through setLongTerm,
                // making it the one column that reaches the Lock through a setter rather than the
                // constructor.
                final String _tmpLongTerm;
                if (_cursor.isNull(_cursorIndexOfLongTerm)) {
                    _tmpLongTerm = null;
                } else {
                    _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
                }
                _item.setLongTerm(_tmpLongTerm);
                _result.add(_item);
            }
            // A fresh list is built on each call, and changing it does not touch the database.
            return _result;
        } finally {
            // Both cleanups run even if a column lookup or row conversion throws. The cursor is
            // closed first, then the pooled query is returned for reuse.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns only the Locks flagged as GPS, converting each row the same way as getAllLocks.
    @Override
    public List<Lock> getAllGPSLocks() {
        // IS 1 matches only rows whose IS_GPS is exactly 1, and a NULL flag does not match. It
        // therefore selects the same rows that the = 1 filter of the GPS delete removes.
        final String _sql = "SELECT * FROM LOCK WHERE IS_GPS IS 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
            final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
            final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
            final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
            final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
            final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
            final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
            final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
            final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
            final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
            final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
            final int _cursorIndexOfDoNotDisturbModeActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
            final int _cursorIndexOfIsILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
            final int _cursorIndexOfIsFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
            final int _cursorIndexOfIsLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
            final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
            final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
            final int _cursorIndexOfIsGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
            final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
            final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
            final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
            final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
            // When no GPS rows exist, the loop below never runs and an empty list, not null, is
            // returned.
            final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Lock _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpMacAddress;
                if (_cursor.isNull(_cursorIndexOfMacAddress)) {
                    _tmpMacAddress = null;
                } else {
                    _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                }
                final String _tmpLockId;
                if (_cursor.isNull(_cursorIndexOfLockId)) {
                    _tmpLockId = null;
                } else {
                    _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpNickName;
                if (_cursor.isNull(_cursorIndexOfNickName)) {
                    _tmpNickName = null;
                } else {
                    _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
                }
                final String _tmpPersCode;
                if (_cursor.isNull(_cursorIndexOfPersCode)) {
                    _tmpPersCode = null;
                } else {
                    _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
                }
                final String _tmpShareCode;
                if (_cursor.isNull(_cursorIndexOfShareCode)) {
                    _tmpShareCode = null;
                } else {
                    _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
                }
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                final int _tmpLockState;
                _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
                final int _tmpFirmwareVersion;
                _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
                final int _tmpHardwareVersion;
                _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
                final double _tmpGpsLong;
                _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
                final double _tmpGpsLat;
                _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
                final boolean _tmpDoNotDisturbModeActivated;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
                _tmpDoNotDisturbModeActivated = _tmp != 0;
                final boolean _tmpIsILockITPlus;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsILockITPlus);
                _tmpIsILockITPlus = _tmp_1 != 0;
                final boolean _tmpIsFirmwareDownloaded;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFirmwareDownloaded);
                _tmpIsFirmwareDownloaded = _tmp_2 != 0;
                final boolean _tmpIsLogginOn;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsLogginOn);
                _tmpIsLogginOn = _tmp_3 != 0;
                final boolean _tmpFirebaseAnalyticsSend;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
                _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
                final boolean _tmpNoBond;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
                _tmpNoBond = _tmp_5 != 0;
                final boolean _tmpIsGPS;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsGPS);
                // Every row here passed the IS 1 filter, so this decoding yields true for each
                // returned Lock.
                _tmpIsGPS = _tmp_6 != 0;
                final String _tmpUniqueGPSId;
                if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
                    _tmpUniqueGPSId = null;
                } else {
                    _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
                }
                final String _tmpAuthId;
                if (_cursor.isNull(_cursorIndexOfAuthId)) {
                    _tmpAuthId = null;
                } else {
                    _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
                }
                final String _tmpExpireDate;
                if (_cursor.isNull(_cursorIndexOfExpireDate)) {
                    _tmpExpireDate = null;
                } else {
                    _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
                }
                final String _tmpHardwareId;
                if (_cursor.isNull(_cursorIndexOfHardwareId)) {
                    _tmpHardwareId = null;
                } else {
                    _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
                }
                // Same constructor argument order as in getAllLocks, with LONG_TERM again filled
                // in afterwards through its setter.
                _item = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpIsILockITPlus,_tmpIsLogginOn,_tmpNoBond,_tmpIsGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
                final String _tmpLongTerm;
                if (_cursor.isNull(_cursorIndexOfLongTerm)) {
                    _tmpLongTerm = null;
                } else {
                    _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
                }
                _item.setLongTerm(_tmpLongTerm);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Looks up one Lock by id and returns null when no row matches.
    @Override
    public Lock getLockById(int id) {
        // LIKE compares the text forms of id and the bound number. A bound 12 contains no wildcard
        // characters, so it matches only the id whose text is 12, which for integer ids behaves
        // like equality.
        final String _sql = "SELECT * FROM LOCK WHERE id LIKE ?";
        // Sized for one argument, matching the single placeholder in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int id is bound as a long at position 1, the query's only placeholder.
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
            final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
            final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
            final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
            final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
            final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
            final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
            final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
            final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
            final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
            final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
            final int _cursorIndexOfDoNotDisturbModeActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
            final int _cursorIndexOfIsILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
            final int _cursorIndexOfIsFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
            final int _cursorIndexOfIsLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
            final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
            final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
            final int _cursorIndexOfIsGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
            final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
            final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
            final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
            final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
            final Lock _result;
            // moveToFirst is false for an empty result, which leads to the null branch; when it is
            // true, only this first row is converted.
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpMacAddress;
                if (_cursor.isNull(_cursorIndexOfMacAddress)) {
                    _tmpMacAddress = null;
                } else {
                    _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                }
                final String _tmpLockId;
                if (_cursor.isNull(_cursorIndexOfLockId)) {
                    _tmpLockId = null;
                } else {
                    _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpNickName;
                if (_cursor.isNull(_cursorIndexOfNickName)) {
                    _tmpNickName = null;
                } else {
                    _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
                }
                final String _tmpPersCode;
                if (_cursor.isNull(_cursorIndexOfPersCode)) {
                    _tmpPersCode = null;
                } else {
                    _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
                }
                final String _tmpShareCode;
                if (_cursor.isNull(_cursorIndexOfShareCode)) {
                    _tmpShareCode = null;
                } else {
                    _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
                }
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                final int _tmpLockState;
                _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
                final int _tmpFirmwareVersion;
                _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
                final int _tmpHardwareVersion;
                _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
                final double _tmpGpsLong;
                _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
                final double _tmpGpsLat;
                _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
                final boolean _tmpDoNotDisturbModeActivated;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
                _tmpDoNotDisturbModeActivated = _tmp != 0;
                final boolean _tmpIsILockITPlus;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsILockITPlus);
                _tmpIsILockITPlus = _tmp_1 != 0;
                final boolean _tmpIsFirmwareDownloaded;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFirmwareDownloaded);
                _tmpIsFirmwareDownloaded = _tmp_2 != 0;
                final boolean _tmpIsLogginOn;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsLogginOn);
                _tmpIsLogginOn = _tmp_3 != 0;
                final boolean _tmpFirebaseAnalyticsSend;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
                _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
                final boolean _tmpNoBond;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
                _tmpNoBond = _tmp_5 != 0;
                final boolean _tmpIsGPS;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsGPS);
                _tmpIsGPS = _tmp_6 != 0;
                final String _tmpUniqueGPSId;
                if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
                    _tmpUniqueGPSId = null;
                } else {
                    _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
                }
                final String _tmpAuthId;
                if (_cursor.isNull(_cursorIndexOfAuthId)) {
                    _tmpAuthId = null;
                } else {
                    _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
                }
                final String _tmpExpireDate;
                if (_cursor.isNull(_cursorIndexOfExpireDate)) {
                    _tmpExpireDate = null;
                } else {
                    _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
                }
                final String _tmpHardwareId;
                if (_cursor.isNull(_cursorIndexOfHardwareId)) {
                    _tmpHardwareId = null;
                } else {
                    _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
                }
                _result = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpIsILockITPlus,_tmpIsLogginOn,_tmpNoBond,_tmpIsGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
                final String _tmpLongTerm;
                if (_cursor.isNull(_cursorIndexOfLongTerm)) {
                    _tmpLongTerm = null;
                } else {
                    _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
                }
                _result.setLongTerm(_tmpLongTerm);
            } else {
                // Callers must handle null, because an id that is in no row yields no Lock rather
                // than an exception.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Finds a Lock by MAC address and returns the first matching row, or null when none matches.
    @Override
    public Lock getLockByMacAddress(String macAddressToFind) {
        // SQLite's LIKE ignores case for ASCII letters, so aa:bb and AA:BB match the same row. A
        // percent sign or underscore in the argument acts as a wildcard, so AA% would match any
        // address beginning with AA.
        final String _sql = "SELECT * FROM LOCK WHERE MAC_ADDRESS LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument is bound as NULL. MAC_ADDRESS LIKE NULL is never true, so the query
        // finds no row and the method returns null.
        if (macAddressToFind == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, macAddressToFind);
        }
        // The guard runs after binding and before the cursor opens, so a failure leaves no cursor
        // to close, though the pooled query is not released on that path.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
            final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
            final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
            final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
            final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
            final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
            final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
            final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
            final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
            final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
            final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
            final int _cursorIndexOfDoNotDisturbModeActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
            final int _cursorIndexOfIsILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
            final int _cursorIndexOfIsFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
            final int _cursorIndexOfIsLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
            final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
            final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
            final int _cursorIndexOfIsGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
            final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
            final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
            final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
            final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
            final Lock _result;
            // The query has no ORDER BY, so when the pattern matches several rows, SQLite decides
            // which comes first, and only that row is returned.
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpMacAddress;
                if (_cursor.isNull(_cursorIndexOfMacAddress)) {
                    _tmpMacAddress = null;
                } else {
                    _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                }
                final String _tmpLockId;
                if (_cursor.isNull(_cursorIndexOfLockId)) {
                    _tmpLockId = null;
                } else {
                    _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpNickName;
                if (_cursor.isNull(_cursorIndexOfNickName)) {
                    _tmpNickName = null;
                } else {
                    _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
                }
                final String _tmpPersCode;
                if (_cursor.isNull(_cursorIndexOfPersCode)) {
                    _tmpPersCode = null;
                } else {
                    _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
                }
                final String _tmpShareCode;
                if (_cursor.isNull(_cursorIndexOfShareCode)) {
                    _tmpShareCode = null;
                } else {
                    _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
                }
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                final int _tmpLockState;
                _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
                final int _tmpFirmwareVersion;
                _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
                final int _tmpHardwareVersion;
                _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
                final double _tmpGpsLong;
                _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
                final double _tmpGpsLat;
                _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
                final boolean _tmpDoNotDisturbModeActivated;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
                _tmpDoNotDisturbModeActivated = _tmp != 0;
                final boolean _tmpIsILockITPlus;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsILockITPlus);
                _tmpIsILockITPlus = _tmp_1 != 0;
                final boolean _tmpIsFirmwareDownloaded;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFirmwareDownloaded);
                _tmpIsFirmwareDownloaded = _tmp_2 != 0;
                final boolean _tmpIsLogginOn;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsLogginOn);
                _tmpIsLogginOn = _tmp_3 != 0;
                final boolean _tmpFirebaseAnalyticsSend;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
                _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
                final boolean _tmpNoBond;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
                _tmpNoBond = _tmp_5 != 0;
                final boolean _tmpIsGPS;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsGPS);
                _tmpIsGPS = _tmp_6 != 0;
                final String _tmpUniqueGPSId;
                if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
                    _tmpUniqueGPSId = null;
                } else {
                    _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
                }
                final String _tmpAuthId;
                if (_cursor.isNull(_cursorIndexOfAuthId)) {
                    _tmpAuthId = null;
                } else {
                    _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
                }
                final String _tmpExpireDate;
                if (_cursor.isNull(_cursorIndexOfExpireDate)) {
                    _tmpExpireDate = null;
                } else {
                    _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
                }
                final String _tmpHardwareId;
                if (_cursor.isNull(_cursorIndexOfHardwareId)) {
                    _tmpHardwareId = null;
                } else {
                    _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
                }
                _result = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpIsILockITPlus,_tmpIsLogginOn,_tmpNoBond,_tmpIsGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
                final String _tmpLongTerm;
                if (_cursor.isNull(_cursorIndexOfLongTerm)) {
                    _tmpLongTerm = null;
                } else {
                    _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
                }
                _result.setLongTerm(_tmpLongTerm);
            } else {
                // An address that matches nothing gives null here, the same way getLockById
                // reports a miss.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the Locks whose LOCK_ID column holds any value and skips rows where it is NULL; the
    // row conversion matches getAllLocks.
    @Override
    public List<Lock> getAllLocksWithLockId() {
        // NUll is the same keyword as NULL, because SQL keywords are case-insensitive.
        final String _sql = "SELECT * FROM LOCK WHERE LOCK_ID IS NOT NUll";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MAC_ADDRESS");
            final int _cursorIndexOfLockId = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_ID");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCK_NAME");
            final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "NICKNAME");
            final int _cursorIndexOfPersCode = CursorUtil.getColumnIndexOrThrow(_cursor, "PERSONAL_CODE");
            final int _cursorIndexOfLongTerm = CursorUtil.getColumnIndexOrThrow(_cursor, "LONG_TERM");
            final int _cursorIndexOfShareCode = CursorUtil.getColumnIndexOrThrow(_cursor, "SHARE_CODE");
            final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "BATTERY_LEVEL");
            final int _cursorIndexOfLockState = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_LOCK_STATE");
            final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
            final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_VERSION");
            final int _cursorIndexOfGpsLong = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LANG");
            final int _cursorIndexOfGpsLat = CursorUtil.getColumnIndexOrThrow(_cursor, "LAST_POSITION_LAT");
            final int _cursorIndexOfDoNotDisturbModeActivated = CursorUtil.getColumnIndexOrThrow(_cursor, "DO_NOT_DISTURB_MODE");
            final int _cursorIndexOfIsILockITPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_I_LOCK_IT_PLUS");
            final int _cursorIndexOfIsFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_FIRMWARE_DOWNLOADED");
            final int _cursorIndexOfIsLogginOn = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_LOGGING_ON");
            final int _cursorIndexOfFirebaseAnalyticsSend = CursorUtil.getColumnIndexOrThrow(_cursor, "FIREBASE_ANALYTICS_SEND");
            final int _cursorIndexOfNoBond = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_NO_BOND");
            final int _cursorIndexOfIsGPS = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_GPS");
            final int _cursorIndexOfUniqueGPSId = CursorUtil.getColumnIndexOrThrow(_cursor, "UNIQUE_GPS_ID");
            final int _cursorIndexOfAuthId = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTH_ID");
            final int _cursorIndexOfExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "EXPIRE_DATE");
            final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "HARDWARE_ID");
            final List<Lock> _result = new ArrayList<Lock>(_cursor.getCount());
            // An empty result leaves the loop body unrun, and the method returns an empty list.
            while (_cursor.moveToNext()) {
                final Lock _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpMacAddress;
                if (_cursor.isNull(_cursorIndexOfMacAddress)) {
                    _tmpMacAddress = null;
                } else {
                    _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                }
                final String _tmpLockId;
                // The WHERE clause excludes NULL lock ids, so this check is always false here and
                // _tmpLockId is never null in the returned Locks.
                if (_cursor.isNull(_cursorIndexOfLockId)) {
                    _tmpLockId = null;
                } else {
                    _tmpLockId = _cursor.getString(_cursorIndexOfLockId);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpNickName;
                if (_cursor.isNull(_cursorIndexOfNickName)) {
                    _tmpNickName = null;
                } else {
                    _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
                }
                final String _tmpPersCode;
                if (_cursor.isNull(_cursorIndexOfPersCode)) {
                    _tmpPersCode = null;
                } else {
                    _tmpPersCode = _cursor.getString(_cursorIndexOfPersCode);
                }
                final String _tmpShareCode;
                if (_cursor.isNull(_cursorIndexOfShareCode)) {
                    _tmpShareCode = null;
                } else {
                    _tmpShareCode = _cursor.getString(_cursorIndexOfShareCode);
                }
                final int _tmpBatteryLevel;
                _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                final int _tmpLockState;
                _tmpLockState = _cursor.getInt(_cursorIndexOfLockState);
                final int _tmpFirmwareVersion;
                _tmpFirmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
                final int _tmpHardwareVersion;
                _tmpHardwareVersion = _cursor.getInt(_cursorIndexOfHardwareVersion);
                final double _tmpGpsLong;
                _tmpGpsLong = _cursor.getDouble(_cursorIndexOfGpsLong);
                final double _tmpGpsLat;
                _tmpGpsLat = _cursor.getDouble(_cursorIndexOfGpsLat);
                final boolean _tmpDoNotDisturbModeActivated;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDoNotDisturbModeActivated);
                _tmpDoNotDisturbModeActivated = _tmp != 0;
                final boolean _tmpIsILockITPlus;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsILockITPlus);
                _tmpIsILockITPlus = _tmp_1 != 0;
                final boolean _tmpIsFirmwareDownloaded;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFirmwareDownloaded);
                _tmpIsFirmwareDownloaded = _tmp_2 != 0;
                final boolean _tmpIsLogginOn;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsLogginOn);
                _tmpIsLogginOn = _tmp_3 != 0;
                final boolean _tmpFirebaseAnalyticsSend;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfFirebaseAnalyticsSend);
                _tmpFirebaseAnalyticsSend = _tmp_4 != 0;
                final boolean _tmpNoBond;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfNoBond);
                _tmpNoBond = _tmp_5 != 0;
                final boolean _tmpIsGPS;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsGPS);
                _tmpIsGPS = _tmp_6 != 0;
                final String _tmpUniqueGPSId;
                if (_cursor.isNull(_cursorIndexOfUniqueGPSId)) {
                    _tmpUniqueGPSId = null;
                } else {
                    _tmpUniqueGPSId = _cursor.getString(_cursorIndexOfUniqueGPSId);
                }
                final String _tmpAuthId;
                if (_cursor.isNull(_cursorIndexOfAuthId)) {
                    _tmpAuthId = null;
                } else {
                    _tmpAuthId = _cursor.getString(_cursorIndexOfAuthId);
                }
                final String _tmpExpireDate;
                if (_cursor.isNull(_cursorIndexOfExpireDate)) {
                    _tmpExpireDate = null;
                } else {
                    _tmpExpireDate = _cursor.getString(_cursorIndexOfExpireDate);
                }
                final String _tmpHardwareId;
                if (_cursor.isNull(_cursorIndexOfHardwareId)) {
                    _tmpHardwareId = null;
                } else {
                    _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
                }
                _item = new Lock(_tmpId,_tmpMacAddress,_tmpLockId,_tmpName,_tmpNickName,_tmpPersCode,_tmpShareCode,_tmpBatteryLevel,_tmpLockState,_tmpGpsLat,_tmpGpsLong,_tmpFirmwareVersion,_tmpHardwareVersion,_tmpFirebaseAnalyticsSend,_tmpIsFirmwareDownloaded,_tmpDoNotDisturbModeActivated,_tmpIsILockITPlus,_tmpIsLogginOn,_tmpNoBond,_tmpIsGPS,_tmpAuthId,_tmpUniqueGPSId,_tmpExpireDate,_tmpHardwareId);
                final String _tmpLongTerm;
                if (_cursor.isNull(_cursorIndexOfLongTerm)) {
                    _tmpLongTerm = null;
                } else {
                    _tmpLongTerm = _cursor.getString(_cursorIndexOfLongTerm);
                }
                // As in the other readers, LONG_TERM reaches the Lock only through this setter,
                // after construction.
                _item.setLongTerm(_tmpLongTerm);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if converting a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list because no column needs a type converter: every field is bound and
    // read directly as a SQLite integer, real or text value.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

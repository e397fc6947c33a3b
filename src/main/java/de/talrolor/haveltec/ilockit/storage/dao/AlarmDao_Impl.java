/*
 * Room data access for the Alarm table, whose rows hold an alarmId key, an id column and a
 * timestamp. Inserts and both delete statements each run in their own transaction, which rolls
 * back when the statement throws. Each read binds one id to the same query and turns every cursor
 * row into a Lock.Alarm, converting the stored long timestamp through Converters. observeAlarmData
 * wraps that query in LiveData, which Room runs again whenever the ALARM table changes.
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
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlarmDao_Impl implements AlarmDao {
  private final RoomDatabase __db;

  // Prepared once and reused by every addAlarm call; it binds a Lock.Alarm to the INSERT below.
  private final EntityInsertionAdapter<Lock.Alarm> __insertionAdapterOfAlarm;

  // SharedSQLiteStatement compiles its query once and hands the same statement out when it is
  // free, so each acquire needs a matching release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlarms;

  private final SharedSQLiteStatement __preparedStmtOfCheckTheLimit;

  public AlarmDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarm = new EntityInsertionAdapter<Lock.Alarm>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an alarmId of 0 into NULL, so SQLite picks the key: a new Alarm with
        // alarmId 0 gets the next free rowid, while alarmId 7 is inserted as 7 and a clash with an
        // existing row aborts with an exception.
        return "INSERT OR ABORT INTO `Alarm` (`alarmId`,`id`,`TIMESTAMP`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lock.Alarm value) {
        stmt.bindLong(1, value.getAlarmId());
        stmt.bindLong(2, value.getId());
        // A null timestamp from the converter is stored as SQL NULL rather than as a number.
        final Long _tmp;
        _tmp = Converters.zoneDateTimeToTimestamp(value.getZdt());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAlarms = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ALARM WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfCheckTheLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the rows whose timestamp is among the 100 newest. All rows that share one of those
        // timestamps are kept, so more than 100 can remain. E.g. with 150 rows of distinct
        // timestamps, the 50 oldest are deleted.
        final String _query = "DELETE FROM ALARM WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM ALARM ORDER BY TIMESTAMP DESC LIMIT 100)";
        return _query;
      }
    };
  }

  @Override
  public void addAlarm(Lock.Alarm alarm) {
    // Room throws here when this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlarm.insert(alarm);
      // Without this mark, endTransaction in finally rolls back, so an insert that throws leaves
      // no row.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAlarms(int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlarms.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement goes back for reuse only after the transaction has ended, even when
      // the delete throws.
      __preparedStmtOfDeleteAlarms.release(_stmt);
    }
  }

  @Override
  public void checkTheLimit() {
    __db.assertNotSuspendingTransaction();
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
  public List<Lock.Alarm> getAlarmsById(int id) {
    final String _sql = "SELECT * FROM ALARM WHERE id LIKE ?";
    // Takes a pooled query object sized for one bind argument; finally releases it after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      // Sized from the row count so the list never has to grow; with no match the result is an
      // empty list, never null.
      final List<Lock.Alarm> _result = new ArrayList<Lock.Alarm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lock.Alarm _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final org.threeten.bp.ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        // The constructor takes only the id and the timestamp, so the row's alarmId key is set
        // afterwards.
        _item = new Lock.Alarm(_tmpId,_tmpZdt);
        final int _tmpAlarmId;
        _tmpAlarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        _item.setAlarmId(_tmpAlarmId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Lock.Alarm getAlarmById(int id) {
    final String _sql = "SELECT * FROM ALARM WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
      final Lock.Alarm _result;
      // Reads only the first matching row and ignores any others with the same id; with no match
      // the method returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final org.threeten.bp.ZonedDateTime _tmpZdt;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfZdt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfZdt);
        }
        _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
        _result = new Lock.Alarm(_tmpId,_tmpZdt);
        final int _tmpAlarmId;
        _tmpAlarmId = _cursor.getInt(_cursorIndexOfAlarmId);
        _result.setAlarmId(_tmpAlarmId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Lock.Alarm>> observeAlarmData(int id) {
    final String _sql = "SELECT * FROM ALARM WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Room runs the callable off the main thread while the LiveData is active and again after each
    // write that touches ALARM; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ALARM"}, false, new Callable<List<Lock.Alarm>>() {
      @Override
      public List<Lock.Alarm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZdt = CursorUtil.getColumnIndexOrThrow(_cursor, "TIMESTAMP");
          final List<Lock.Alarm> _result = new ArrayList<Lock.Alarm>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Lock.Alarm _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final org.threeten.bp.ZonedDateTime _tmpZdt;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfZdt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfZdt);
            }
            _tmpZdt = Converters.fromTimestampToZonedDateTime(_tmp);
            _item = new Lock.Alarm(_tmpId,_tmpZdt);
            final int _tmpAlarmId;
            _tmpAlarmId = _cursor.getInt(_cursorIndexOfAlarmId);
            _item.setAlarmId(_tmpAlarmId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every run of the query reuses the same bound statement, so it is released only when the
      // callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no type converters supplied to the database; it calls Converters through
    // static methods.
    return Collections.emptyList();
  }
}

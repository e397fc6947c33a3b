/*
 * Stores and reads Cache rows through Room. The constructor builds one prepared insert and one
 * delete-by-id statement over the given database. Each write method wraps its statement in its own
 * transaction, which commits only if the statement returns without throwing. The three read
 * methods bind their arguments into a pooled query and map each cursor row, column by column, into
 * a new Cache. They then close the cursor and hand the query back to the pool in a finally block.
 * The database handle and both adapters are set once in the constructor and shared by every
 * method.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.talrolor.haveltec.ilockit.network.model.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheDao_Impl implements CacheDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Cache> __insertionAdapterOfCache;

  private final EntityDeletionOrUpdateAdapter<Cache> __deletionAdapterOfCache;

  public CacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCache = new EntityInsertionAdapter<Cache>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a Cache whose id is 0 is written without an
        // explicit key, while any other id is stored as given. OR ABORT makes a conflicting insert
        // throw, which leaves insert without marking its transaction successful.
        return "INSERT OR ABORT INTO `Cache` (`id`,`deviceId`,`latitude`,`longitude`,`deviceTime`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cache value) {
        stmt.bindLong(1, value.getId());
        // deviceId and deviceTime may be null and are then written as SQL NULL; latitude and
        // longitude are primitives and are bound on every insert.
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        if (value.getDeviceTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceTime());
        }
      }
    };
    this.__deletionAdapterOfCache = new EntityDeletionOrUpdateAdapter<Cache>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so a Cache whose other fields differ from the stored row still
        // deletes that row, and an id with no row deletes nothing.
        return "DELETE FROM `Cache` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Cache value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long insert(Cache cache) {
    // Room's check that this blocking call is not made from inside a suspending transaction; every
    // method here makes it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new row. If the insert throws, setTransactionSuccessful is
      // skipped and endTransaction in finally rolls the transaction back.
      long _result = __insertionAdapterOfCache.insertAndReturnId(cache);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCache(Cache cache) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows were deleted, but the count is dropped here.
      __deletionAdapterOfCache.handle(cache);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCache(List<Cache> cacheList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletes share one transaction, so either every listed row is removed or, if one
      // throws, none are. An empty list commits with nothing deleted.
      __deletionAdapterOfCache.handleMultiple(cacheList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Cache getCacheById(long id) {
    // LIKE compares the id as text. A number holds no % or _, so it matches only an equal id; for
    // example, 12 matches 12 but not 112.
    final String _sql = "SELECT * FROM Cache WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the named column is missing from the result, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceTime");
      final Cache _result;
      // Only the first matching row is mapped; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final String _tmpDeviceTime;
        if (_cursor.isNull(_cursorIndexOfDeviceTime)) {
          _tmpDeviceTime = null;
        } else {
          _tmpDeviceTime = _cursor.getString(_cursorIndexOfDeviceTime);
        }
        _result = new Cache(_tmpId,_tmpDeviceId,_tmpLatitude,_tmpLongitude,_tmpDeviceTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both run in finally on return
      // and on exception, so the pooled query goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Cache> getCache() {
    final String _sql = "SELECT * FROM Cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceTime");
      // getCount only sizes the list. An empty table gives an empty list, not null.
      final List<Cache> _result = new ArrayList<Cache>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Cache _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final String _tmpDeviceTime;
        if (_cursor.isNull(_cursorIndexOfDeviceTime)) {
          _tmpDeviceTime = null;
        } else {
          _tmpDeviceTime = _cursor.getString(_cursorIndexOfDeviceTime);
        }
        _item = new Cache(_tmpId,_tmpDeviceId,_tmpLatitude,_tmpLongitude,_tmpDeviceTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Cache> getCacheByDeviceId(String deviceId) {
    // SQLite's LIKE ignores case for ASCII letters and treats % and _ in deviceId as wildcards, so
    // "ab_" also returns rows whose deviceId is "ABC".
    final String _sql = "SELECT * FROM Cache WHERE deviceId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceId binds NULL, and deviceId LIKE NULL is never true, so the result is an empty
    // list.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDeviceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceTime");
      final List<Cache> _result = new ArrayList<Cache>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Cache _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final String _tmpDeviceTime;
        if (_cursor.isNull(_cursorIndexOfDeviceTime)) {
          _tmpDeviceTime = null;
        } else {
          _tmpDeviceTime = _cursor.getString(_cursorIndexOfDeviceTime);
        }
        _item = new Cache(_tmpId,_tmpDeviceId,_tmpLatitude,_tmpLongitude,_tmpDeviceTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, since every Cache field maps directly to a plain SQLite type.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

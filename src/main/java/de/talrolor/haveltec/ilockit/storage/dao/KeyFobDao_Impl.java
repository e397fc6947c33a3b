/*
 * Persists KeyFob rows through Room, flattening each KeyFob and its optional KeyFobSettings into
 * one row of eleven columns and rebuilding both objects on read. The constructor prepares an
 * insert and an update keyed by keyFobId; addKeyFob and updateKeyFob each run one of them in its
 * own transaction. updateAndGetNewKeyFob and checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd open
 * an outer transaction and then call the KeyFobDao logic, whose nested writes and reads join it,
 * so the whole step commits or rolls back as one. Reads bind their argument into a pooled query,
 * map rows column by column, and release the cursor and the query in finally.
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

import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFobSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KeyFobDao_Impl extends KeyFobDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<KeyFob> __insertionAdapterOfKeyFob;

  private final EntityDeletionOrUpdateAdapter<KeyFob> __updateAdapterOfKeyFob;

  public KeyFobDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyFob = new EntityInsertionAdapter<KeyFob>(__db) {
      @Override
      public String createQuery() {
        // keyFobId goes through nullif, so 0 is written as NULL and any other value as given.
        // checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd sets it to the last stored id plus one,
        // or to 1, before calling addKeyFob. OR ABORT makes a conflict throw, which rolls back the
        // wrapping transaction.
        return "INSERT OR ABORT INTO `KeyFob` (`keyFobId`,`id`,`SERIAL_NUMBER`,`FIRMWARE_VERSION`,`KEY_FOB_CH`,`KEY_FOB_FIRMWARE_DONWLOADED`,`IS_KEY_FOB_SET_UP`,`KEY_FOB_AUTOMODE`,`KEY_FOB_AUTO_OPEN`,`KEY_FOB_AUTO_CLOSE`,`KEY_FOB_RECONNECT_INTERVAL`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyFob value) {
        stmt.bindLong(1, value.getKeyFobId());
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getSerialNumber());
        stmt.bindLong(4, value.getFirmwareVersion());
        final int _tmp;
        // Booleans are stored as 1 or 0, and the read side treats any nonzero value as true.
        _tmp = value.isKeyFobCH() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isKeyFobFirmwareDownloaded() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isKeyFobSetUp() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // The four settings columns come from the embedded KeyFobSettings. When it is null, all
        // four are written as NULL, which the read side turns back into a null KeyFobSettings.
        final KeyFobSettings _tmpKeyFobSettings = value.getKeyFobSettings();
        if (_tmpKeyFobSettings != null) {
          final int _tmp_3;
          _tmp_3 = _tmpKeyFobSettings.isKeyFobAutomode() ? 1 : 0;
          stmt.bindLong(8, _tmp_3);
          final int _tmp_4;
          _tmp_4 = _tmpKeyFobSettings.isKeyFobAutoOpen() ? 1 : 0;
          stmt.bindLong(9, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpKeyFobSettings.isKeyFobAutoClose() ? 1 : 0;
          stmt.bindLong(10, _tmp_5);
          stmt.bindLong(11, _tmpKeyFobSettings.getKeyFobReconnectInterval());
        } else {
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
      }
    };
    this.__updateAdapterOfKeyFob = new EntityDeletionOrUpdateAdapter<KeyFob>(__db) {
      @Override
      public String createQuery() {
        // The row is found by keyFobId, which is bound twice: first as the new value and then as
        // the WHERE key, so this statement leaves keyFobId unchanged. If no row has that keyFobId,
        // nothing is updated and no error is raised.
        return "UPDATE OR ABORT `KeyFob` SET `keyFobId` = ?,`id` = ?,`SERIAL_NUMBER` = ?,`FIRMWARE_VERSION` = ?,`KEY_FOB_CH` = ?,`KEY_FOB_FIRMWARE_DONWLOADED` = ?,`IS_KEY_FOB_SET_UP` = ?,`KEY_FOB_AUTOMODE` = ?,`KEY_FOB_AUTO_OPEN` = ?,`KEY_FOB_AUTO_CLOSE` = ?,`KEY_FOB_RECONNECT_INTERVAL` = ? WHERE `keyFobId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyFob value) {
        stmt.bindLong(1, value.getKeyFobId());
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getSerialNumber());
        stmt.bindLong(4, value.getFirmwareVersion());
        final int _tmp;
        _tmp = value.isKeyFobCH() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isKeyFobFirmwareDownloaded() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isKeyFobSetUp() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final KeyFobSettings _tmpKeyFobSettings = value.getKeyFobSettings();
        if (_tmpKeyFobSettings != null) {
          final int _tmp_3;
          _tmp_3 = _tmpKeyFobSettings.isKeyFobAutomode() ? 1 : 0;
          stmt.bindLong(8, _tmp_3);
          final int _tmp_4;
          _tmp_4 = _tmpKeyFobSettings.isKeyFobAutoOpen() ? 1 : 0;
          stmt.bindLong(9, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpKeyFobSettings.isKeyFobAutoClose() ? 1 : 0;
          stmt.bindLong(10, _tmp_5);
          stmt.bindLong(11, _tmpKeyFobSettings.getKeyFobReconnectInterval());
        } else {
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
        // Parameter 12 is the WHERE key. The first eleven mirror the insert binding in the same
        // column order.
        stmt.bindLong(12, value.getKeyFobId());
      }
    };
  }

  @Override
  public void addKeyFob(KeyFob keyFob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses insert rather than insertAndReturnId, so the new row id is not reported to the
      // caller.
      __insertionAdapterOfKeyFob.insert(keyFob);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateKeyFob(KeyFob keyFob) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows is dropped, so a KeyFob whose keyFobId has no row leaves the
      // table unchanged without any signal.
      __updateAdapterOfKeyFob.handle(keyFob);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public KeyFob updateAndGetNewKeyFob(final KeyFob keyFob, final int lockId) {
    // Opens the transaction without the suspending-transaction check made elsewhere. The update
    // and the read inside join it, so the returned KeyFob reflects the update. If either one
    // throws, setTransactionSuccessful is skipped and the update is rolled back.
    __db.beginTransaction();
    try {
      KeyFob _result = super.updateAndGetNewKeyFob(keyFob, lockId);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(final KeyFob keyFob, final int lockId) {
    // Reading the existing keyFobIds, choosing the next id and the insert or update all run in
    // this one transaction, so a failure at any step leaves the table as it was.
    __db.beginTransaction();
    try {
      super.checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(keyFob, lockId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public KeyFob getKeyFobForMac(int macAddress) {
    // The int argument is matched against the id column, not keyFobId. As a number it holds no
    // wildcards, so LIKE matches only an equal id; for example, 7 matches 7 but not 17.
    final String _sql = "SELECT * FROM KeyFob WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, macAddress);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the named column is missing from the result, so a mismatched schema
      // fails before any row is read.
      final int _cursorIndexOfKeyFobId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyFobId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SERIAL_NUMBER");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfKeyFobCH = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_CH");
      final int _cursorIndexOfKeyFobFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_FIRMWARE_DONWLOADED");
      final int _cursorIndexOfKeyFobSetUp = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_KEY_FOB_SET_UP");
      final int _cursorIndexOfKeyFobAutomode = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTOMODE");
      final int _cursorIndexOfKeyFobAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTO_OPEN");
      final int _cursorIndexOfKeyFobAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTO_CLOSE");
      final int _cursorIndexOfKeyFobReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_RECONNECT_INTERVAL");
      final KeyFob _result;
      // Only the first matching row is mapped. No match gives null, which
      // checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd takes as its cue to add a new row.
      if(_cursor.moveToFirst()) {
        final int _tmpKeyFobId;
        _tmpKeyFobId = _cursor.getInt(_cursorIndexOfKeyFobId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getInt(_cursorIndexOfSerialNumber);
        final byte _tmpFirmwareVersion;
        final short _tmp;
        // The value is read as a short and narrowed to a byte, so a stored value outside -128..127
        // wraps; for example, 200 becomes -56. Values in byte range come back unchanged.
        _tmp = _cursor.getShort(_cursorIndexOfFirmwareVersion);
        _tmpFirmwareVersion = (byte)_tmp;
        final boolean _tmpKeyFobCH;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfKeyFobCH);
        _tmpKeyFobCH = _tmp_1 != 0;
        final boolean _tmpKeyFobFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfKeyFobFirmwareDownloaded);
        _tmpKeyFobFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpKeyFobSetUp;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfKeyFobSetUp);
        _tmpKeyFobSetUp = _tmp_3 != 0;
        final KeyFobSettings _tmpKeyFobSettings;
        // KeyFobSettings is null only when all four settings columns are NULL. If at least one
        // holds a value, the object is built from all four.
        if (((_cursor.isNull(_cursorIndexOfKeyFobAutomode)) && (_cursor.isNull(_cursorIndexOfKeyFobAutoOpen)) && (_cursor.isNull(_cursorIndexOfKeyFobAutoClose)) && (_cursor.isNull(_cursorIndexOfKeyFobReconnectInterval)))) {
          _tmpKeyFobSettings = null;
        } else  {
          final boolean _tmpKeyFobAutomode;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfKeyFobAutomode);
          _tmpKeyFobAutomode = _tmp_4 != 0;
          final boolean _tmpKeyFobAutoOpen;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfKeyFobAutoOpen);
          _tmpKeyFobAutoOpen = _tmp_5 != 0;
          final boolean _tmpKeyFobAutoClose;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfKeyFobAutoClose);
          _tmpKeyFobAutoClose = _tmp_6 != 0;
          final int _tmpKeyFobReconnectInterval;
          _tmpKeyFobReconnectInterval = _cursor.getInt(_cursorIndexOfKeyFobReconnectInterval);
          _tmpKeyFobSettings = new KeyFobSettings(_tmpKeyFobAutomode,_tmpKeyFobAutoOpen,_tmpKeyFobAutoClose,_tmpKeyFobReconnectInterval);
        }
        _result = new KeyFob(_tmpKeyFobId,_tmpId,_tmpSerialNumber,_tmpFirmwareVersion,_tmpKeyFobCH,_tmpKeyFobFirmwareDownloaded,_tmpKeyFobSetUp,_tmpKeyFobSettings);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, in finally, so both happen on
      // return and on exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<KeyFob> getAllKeyFobs() {
    final String _sql = "SELECT * FROM KeyFob";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKeyFobId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyFobId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SERIAL_NUMBER");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "FIRMWARE_VERSION");
      final int _cursorIndexOfKeyFobCH = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_CH");
      final int _cursorIndexOfKeyFobFirmwareDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_FIRMWARE_DONWLOADED");
      final int _cursorIndexOfKeyFobSetUp = CursorUtil.getColumnIndexOrThrow(_cursor, "IS_KEY_FOB_SET_UP");
      final int _cursorIndexOfKeyFobAutomode = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTOMODE");
      final int _cursorIndexOfKeyFobAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTO_OPEN");
      final int _cursorIndexOfKeyFobAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_AUTO_CLOSE");
      final int _cursorIndexOfKeyFobReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY_FOB_RECONNECT_INTERVAL");
      // getCount only sizes the list. An empty table gives an empty list.
      final List<KeyFob> _result = new ArrayList<KeyFob>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final KeyFob _item;
        final int _tmpKeyFobId;
        _tmpKeyFobId = _cursor.getInt(_cursorIndexOfKeyFobId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getInt(_cursorIndexOfSerialNumber);
        final byte _tmpFirmwareVersion;
        final short _tmp;
        _tmp = _cursor.getShort(_cursorIndexOfFirmwareVersion);
        _tmpFirmwareVersion = (byte)_tmp;
        final boolean _tmpKeyFobCH;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfKeyFobCH);
        _tmpKeyFobCH = _tmp_1 != 0;
        final boolean _tmpKeyFobFirmwareDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfKeyFobFirmwareDownloaded);
        _tmpKeyFobFirmwareDownloaded = _tmp_2 != 0;
        final boolean _tmpKeyFobSetUp;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfKeyFobSetUp);
        _tmpKeyFobSetUp = _tmp_3 != 0;
        final KeyFobSettings _tmpKeyFobSettings;
        // The same rule as in getKeyFobForMac applies: settings are null only when all four
        // columns are NULL.
        if (((_cursor.isNull(_cursorIndexOfKeyFobAutomode)) && (_cursor.isNull(_cursorIndexOfKeyFobAutoOpen)) && (_cursor.isNull(_cursorIndexOfKeyFobAutoClose)) && (_cursor.isNull(_cursorIndexOfKeyFobReconnectInterval)))) {
          _tmpKeyFobSettings = null;
        } else  {
          final boolean _tmpKeyFobAutomode;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfKeyFobAutomode);
          _tmpKeyFobAutomode = _tmp_4 != 0;
          final boolean _tmpKeyFobAutoOpen;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfKeyFobAutoOpen);
          _tmpKeyFobAutoOpen = _tmp_5 != 0;
          final boolean _tmpKeyFobAutoClose;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfKeyFobAutoClose);
          _tmpKeyFobAutoClose = _tmp_6 != 0;
          final int _tmpKeyFobReconnectInterval;
          _tmpKeyFobReconnectInterval = _cursor.getInt(_cursorIndexOfKeyFobReconnectInterval);
          _tmpKeyFobSettings = new KeyFobSettings(_tmpKeyFobAutomode,_tmpKeyFobAutoOpen,_tmpKeyFobAutoClose,_tmpKeyFobReconnectInterval);
        }
        _item = new KeyFob(_tmpKeyFobId,_tmpId,_tmpSerialNumber,_tmpFirmwareVersion,_tmpKeyFobCH,_tmpKeyFobFirmwareDownloaded,_tmpKeyFobSetUp,_tmpKeyFobSettings);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int[] getAllKeyFobIds() {
    final String _sql = "SELECT keyFobId FROM KeyFob";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // One slot per row, filled in the order the query returns. No rows gives an empty array,
      // which the add path treats as starting at 1.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _item;
        // Index 0 is the only selected column, keyFobId.
        _item = _cursor.getInt(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because the booleans, ints and firmware byte all map directly
  // to integer columns.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

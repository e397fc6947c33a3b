/*
 * Saves and loads lock settings as rows of one SQLite table through Room, with each Settings
 * object flattened into 18 columns. The flat row holds five top-level values and three nested
 * groups: automatic with five columns, alarm with four and sound with four. A null group is
 * written as NULL in all its columns and is read back as null only when every one of those columns
 * is NULL. Whole-object writes go through insertion and update adapters, partial writes go through
 * four shared statements that change one group each, and reads rebuild objects from cursors. Every
 * write runs inside a transaction that commits only when no exception was thrown.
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

import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SoundSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the abstract SettingsDao against __db. One adapter or shared statement is kept per
 * write path, and each is built once in the constructor and reused on every call. The two compound
 * methods run their superclass logic inside a single transaction.
 */
@SuppressWarnings("unchecked")
public final class SettingsDao_Impl extends SettingsDao {
  /**
   * Database all queries run against; every transaction here is begun and ended on it.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole Settings row with INSERT OR ABORT, so a constraint conflict aborts the
   * statement and the exception reaches the caller of addSettings.
   */
  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  /**
   * Rewrites every column of the row whose settingsId equals the object's settingsId.
   */
  private final EntityDeletionOrUpdateAdapter<Settings> __updateAdapterOfSettings;

  /**
   * Reusable partial-update statements: each call acquires one, binds it and must release it
   * afterwards so the same compiled statement can serve the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAutomatic;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAlarm;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSound;

  private final SharedSQLiteStatement __preparedStmtOfUpdateReconnect;

  /**
   * Only supplies the SQL text for each adapter and statement; the library prepares the statements
   * from createQuery when they are first used.
   */
  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends a settingsId of 0 as NULL rather than the number 0, so an object
        // built with settingsId 0 does not store key 0, while settingsId 7 is stored as 7. The
        // placeholder order here fixes the bind positions used below.
        return "INSERT OR ABORT INTO `Settings` (`settingsId`,`id`,`SMART_BATTERY_OPTIMIZATION`,`AUTOMATIC_RECONNECT`,`RECONNECT_INTERVAL`,`AUTO_OPEN`,`AUTO_CLOSE`,`AUTO_RECONNECT`,`DISTANCE_OPEN`,`DISTANCE_CLOSE`,`ALARM`,`SILENT_ALARM`,`PRE_ALARM`,`ALARM_SENSIBILITY`,`SOUNDMODE`,`LOCKING_SOUND`,`UNLOCKING_SOUND`,`WARNING_SOUND`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Settings value) {
        // Bind positions 1 to 18 must follow the column list in createQuery exactly; shifting one
        // would write a value into its neighbour's column without any error.
        stmt.bindLong(1, value.getSettingsId());
        stmt.bindLong(2, value.getId());
        final int _tmp;
        // Booleans are stored as 1 or 0, and every read in this class turns any nonzero value back
        // into true.
        _tmp = value.isBatteryOptimizing() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAutomacticReconnect() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        stmt.bindLong(5, value.getReconnectInterval());
        // A missing automatic group is stored as NULL in all five of its columns, and the readers
        // turn that all-NULL pattern back into null, so the absence of the group survives a round
        // trip.
        final AutomaticSettings _tmpAutomaticSettings = value.getAutomaticSettings();
        if (_tmpAutomaticSettings != null) {
          final int _tmp_2;
          _tmp_2 = _tmpAutomaticSettings.isAutoOpen() ? 1 : 0;
          stmt.bindLong(6, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpAutomaticSettings.isAutoClose() ? 1 : 0;
          stmt.bindLong(7, _tmp_3);
          stmt.bindLong(8, _tmpAutomaticSettings.getAutomaticReconnect());
          stmt.bindLong(9, _tmpAutomaticSettings.getDistanceOpen());
          stmt.bindLong(10, _tmpAutomaticSettings.getDistanceClose());
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        // Same rule for the alarm group: null sets ALARM through ALARM_SENSIBILITY to NULL.
        final AlarmSettings _tmpAlarmSettings = value.getAlarmSettings();
        if (_tmpAlarmSettings != null) {
          final int _tmp_4;
          _tmp_4 = _tmpAlarmSettings.isAlarm() ? 1 : 0;
          stmt.bindLong(11, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpAlarmSettings.isSilentAlarm() ? 1 : 0;
          stmt.bindLong(12, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpAlarmSettings.isPreAlarm() ? 1 : 0;
          stmt.bindLong(13, _tmp_6);
          stmt.bindLong(14, _tmpAlarmSettings.getAlarmSensibility());
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        // Same rule for the sound group: null sets SOUNDMODE through WARNING_SOUND to NULL.
        final SoundSettings _tmpSoundSettings = value.getSoundSettings();
        if (_tmpSoundSettings != null) {
          stmt.bindLong(15, _tmpSoundSettings.getSoundmode());
          final int _tmp_7;
          _tmp_7 = _tmpSoundSettings.isLockingSound() ? 1 : 0;
          stmt.bindLong(16, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpSoundSettings.isUnlockingSound() ? 1 : 0;
          stmt.bindLong(17, _tmp_8);
          final int _tmp_9;
          _tmp_9 = _tmpSoundSettings.isWarningSound() ? 1 : 0;
          stmt.bindLong(18, _tmp_9);
        } else {
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
      }
    };
    this.__updateAdapterOfSettings = new EntityDeletionOrUpdateAdapter<Settings>(__db) {
      @Override
      public String createQuery() {
        // Nineteen placeholders: eighteen SET values plus the settingsId used in the WHERE clause.
        // If no row has that settingsId, nothing changes and no error is raised.
        return "UPDATE OR ABORT `Settings` SET `settingsId` = ?,`id` = ?,`SMART_BATTERY_OPTIMIZATION` = ?,`AUTOMATIC_RECONNECT` = ?,`RECONNECT_INTERVAL` = ?,`AUTO_OPEN` = ?,`AUTO_CLOSE` = ?,`AUTO_RECONNECT` = ?,`DISTANCE_OPEN` = ?,`DISTANCE_CLOSE` = ?,`ALARM` = ?,`SILENT_ALARM` = ?,`PRE_ALARM` = ?,`ALARM_SENSIBILITY` = ?,`SOUNDMODE` = ?,`LOCKING_SOUND` = ?,`UNLOCKING_SOUND` = ?,`WARNING_SOUND` = ? WHERE `settingsId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Settings value) {
        // Binds positions 1 to 18 the same way as the insertion adapter, except that settingsId is
        // bound as is, without the nullif conversion.
        stmt.bindLong(1, value.getSettingsId());
        stmt.bindLong(2, value.getId());
        final int _tmp;
        _tmp = value.isBatteryOptimizing() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAutomacticReconnect() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        stmt.bindLong(5, value.getReconnectInterval());
        final AutomaticSettings _tmpAutomaticSettings = value.getAutomaticSettings();
        if (_tmpAutomaticSettings != null) {
          final int _tmp_2;
          _tmp_2 = _tmpAutomaticSettings.isAutoOpen() ? 1 : 0;
          stmt.bindLong(6, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpAutomaticSettings.isAutoClose() ? 1 : 0;
          stmt.bindLong(7, _tmp_3);
          stmt.bindLong(8, _tmpAutomaticSettings.getAutomaticReconnect());
          stmt.bindLong(9, _tmpAutomaticSettings.getDistanceOpen());
          stmt.bindLong(10, _tmpAutomaticSettings.getDistanceClose());
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        final AlarmSettings _tmpAlarmSettings = value.getAlarmSettings();
        if (_tmpAlarmSettings != null) {
          final int _tmp_4;
          _tmp_4 = _tmpAlarmSettings.isAlarm() ? 1 : 0;
          stmt.bindLong(11, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpAlarmSettings.isSilentAlarm() ? 1 : 0;
          stmt.bindLong(12, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpAlarmSettings.isPreAlarm() ? 1 : 0;
          stmt.bindLong(13, _tmp_6);
          stmt.bindLong(14, _tmpAlarmSettings.getAlarmSensibility());
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        final SoundSettings _tmpSoundSettings = value.getSoundSettings();
        if (_tmpSoundSettings != null) {
          stmt.bindLong(15, _tmpSoundSettings.getSoundmode());
          final int _tmp_7;
          _tmp_7 = _tmpSoundSettings.isLockingSound() ? 1 : 0;
          stmt.bindLong(16, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpSoundSettings.isUnlockingSound() ? 1 : 0;
          stmt.bindLong(17, _tmp_8);
          final int _tmp_9;
          _tmp_9 = _tmpSoundSettings.isWarningSound() ? 1 : 0;
          stmt.bindLong(18, _tmp_9);
        } else {
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        // The key is bound a second time for the WHERE clause, so the SET writes settingsId back
        // with the same value it is matched on.
        stmt.bindLong(19, value.getSettingsId());
      }
    };
    this.__preparedStmtOfUpdateAutomatic = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates only the automatic group for rows whose id matches. With an integer bound and no
        // wildcards, LIKE compares the text forms, so 5 matches 5 but not 15, and it changes every
        // row that shares that id. Placeholder order is AUTO_RECONNECT, AUTO_OPEN, AUTO_CLOSE,
        // DISTANCE_OPEN, DISTANCE_CLOSE, id.
        final String _query = "UPDATE Settings SET AUTO_RECONNECT =? ,AUTO_OPEN =?, AUTO_CLOSE =?, DISTANCE_OPEN =?, DISTANCE_CLOSE =? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAlarm = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates only the four alarm columns of the rows whose id matches; a group that was all
        // NULL becomes non-null on the next read.
        final String _query = "UPDATE Settings SET ALARM =? ,SILENT_ALARM =?, PRE_ALARM =?, ALARM_SENSIBILITY =? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSound = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates only the four sound columns of the rows whose id matches; the sound mode goes
        // first, then the three flags.
        final String _query = "UPDATE Settings SET SOUNDMODE =? ,LOCKING_SOUND =?, UNLOCKING_SOUND =?, WARNING_SOUND =? WHERE id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateReconnect = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates only the three top-level reconnect columns of the rows whose id matches; the
        // nested groups are not touched.
        final String _query = "UPDATE Settings SET SMART_BATTERY_OPTIMIZATION =? ,AUTOMATIC_RECONNECT =?, RECONNECT_INTERVAL =? WHERE id LIKE ?";
        return _query;
      }
    };
  }

  /**
   * Inserts one row. setTransactionSuccessful is reached only if the insert did not throw, and
   * endTransaction in finally then either commits or rolls back.
   */
  @Override
  public void addSettings(final Settings settings) {
    // Fails fast if called on a thread that holds a suspending transaction, where this blocking
    // call must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSettings.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Replaces the stored row that has the same settingsId. A missing row leaves the table
   * unchanged, and the call still commits.
   */
  @Override
  public void updateSettings(final Settings settings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSettings.handle(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the superclass implementation inside one transaction so that all database calls it makes
   * commit or roll back together. Its result is returned only after the transaction is marked
   * successful.
   */
  @Override
  public Settings updateAndGetNewSettings(final Settings settings, final int id) {
    __db.beginTransaction();
    try {
      Settings _result = super.updateAndGetNewSettings(settings, id);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the superclass check-then-write logic in one transaction, so the existence check and the
   * following insert or update form a single unit.
   */
  @Override
  public void checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(final Settings settings,
      final int id) {
    __db.beginTransaction();
    try {
      super.checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(settings, id);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Binds the six arguments to the shared automatic statement and executes it in a transaction.
   * Note that the parameter list takes autoClose before autoOpen, while the SQL wants AUTO_OPEN
   * before AUTO_CLOSE.
   */
  @Override
  public void updateSettingsAutomatic(final int id, final int automaticReconnect,
      final boolean autoClose, final boolean autoOpen, final int distanceOpen,
      final int distanceClose) {
    __db.assertNotSuspendingTransaction();
    // Acquires the shared statement before binding, and the finally block returns it; binding
    // happens outside the transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAutomatic.acquire();
    int _argIndex = 1;
    // Slot 1 is AUTO_RECONNECT, so automaticReconnect is bound as a plain int, not a 1/0 flag.
    _stmt.bindLong(_argIndex, automaticReconnect);
    _argIndex = 2;
    final int _tmp;
    _tmp = autoOpen ? 1 : 0;
    // Slot 2 is AUTO_OPEN: autoOpen true binds 1, and autoClose then goes to slot 3.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1;
    _tmp_1 = autoClose ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, distanceOpen);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, distanceClose);
    _argIndex = 6;
    // The id for the LIKE clause goes last, in slot 6.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and inside finally, so the statement returns to reuse
      // even when the update throws.
      __preparedStmtOfUpdateAutomatic.release(_stmt);
    }
  }

  /**
   * Same acquire, bind, execute and release pattern for the alarm group: three flags as 1/0, the
   * sensibility as an int, then the id in slot 5.
   */
  @Override
  public void updateSettingsAlarm(final int id, final boolean alarm, final boolean silentAlarm,
      final boolean preAlarm, final int alarmSensibility) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAlarm.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = alarm ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = silentAlarm ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    final int _tmp_2;
    _tmp_2 = preAlarm ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, alarmSensibility);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAlarm.release(_stmt);
    }
  }

  /**
   * Sound-group variant: soundMode goes in slot 1 as an int, the three flags become 1/0 in slots 2
   * to 4, and the id goes in slot 5.
   */
  @Override
  public void updateSettingsSound(final int id, final int soundMode, final boolean lockingSound,
      final boolean unlockingSound, final boolean warningSound) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSound.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, soundMode);
    _argIndex = 2;
    final int _tmp;
    _tmp = lockingSound ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    final int _tmp_1;
    _tmp_1 = unlockingSound ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 4;
    final int _tmp_2;
    _tmp_2 = warningSound ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSound.release(_stmt);
    }
  }

  /**
   * Reconnect variant: two flags as 1/0, the interval as an int, and the id in slot 4.
   */
  @Override
  public void updateSettingsReconnect(final int id, final boolean batteryOptimization,
      final boolean automaticReconnect, final int reconnectInterval) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReconnect.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = batteryOptimization ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = automaticReconnect ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, reconnectInterval);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateReconnect.release(_stmt);
    }
  }

  /**
   * Returns the settings of the first row whose id matches foreignId, or null when no row matches.
   * Without ORDER BY, the row chosen when several match is not specified.
   */
  @Override
  public Settings getSettingsForForeignId(final int foreignId) {
    final String _sql = "SELECT * FROM Settings WHERE id LIKE ?";
    // Borrows a pooled query with one argument slot; the release call in finally hands it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, foreignId);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks every column up by name, so a table that lacks one of them throws instead of reading
      // the wrong column.
      final int _cursorIndexOfSettingsId = CursorUtil.getColumnIndexOrThrow(_cursor, "settingsId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBatteryOptimizing = CursorUtil.getColumnIndexOrThrow(_cursor, "SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomacticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTOMATIC_RECONNECT");
      final int _cursorIndexOfReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "RECONNECT_INTERVAL");
      final int _cursorIndexOfAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_OPEN");
      final int _cursorIndexOfAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_CLOSE");
      final int _cursorIndexOfAutomaticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_RECONNECT");
      final int _cursorIndexOfDistanceOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_OPEN");
      final int _cursorIndexOfDistanceClose = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_CLOSE");
      final int _cursorIndexOfAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM");
      final int _cursorIndexOfSilentAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "SILENT_ALARM");
      final int _cursorIndexOfPreAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "PRE_ALARM");
      final int _cursorIndexOfAlarmSensibility = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM_SENSIBILITY");
      final int _cursorIndexOfSoundmode = CursorUtil.getColumnIndexOrThrow(_cursor, "SOUNDMODE");
      final int _cursorIndexOfLockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKING_SOUND");
      final int _cursorIndexOfUnlockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "UNLOCKING_SOUND");
      final int _cursorIndexOfWarningSound = CursorUtil.getColumnIndexOrThrow(_cursor, "WARNING_SOUND");
      final Settings _result;
      if (_cursor.moveToFirst()) {
        final int _tmpSettingsId;
        _tmpSettingsId = _cursor.getInt(_cursorIndexOfSettingsId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final boolean _tmpBatteryOptimizing;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBatteryOptimizing);
        // A NULL column read with getInt comes back as 0, so a NULL top-level flag is read as
        // false.
        _tmpBatteryOptimizing = _tmp != 0;
        final boolean _tmpAutomacticReconnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAutomacticReconnect);
        _tmpAutomacticReconnect = _tmp_1 != 0;
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final AutomaticSettings _tmpAutomaticSettings;
        // A group becomes null only when all five of its columns are NULL. If any one is set, the
        // object is built and the NULL columns read as 0 or false. For example, AUTO_OPEN = 1 with
        // the rest NULL gives AutomaticSettings(true, false, 0, 0, 0).
        if (_cursor.isNull(_cursorIndexOfAutoOpen) && _cursor.isNull(_cursorIndexOfAutoClose) && _cursor.isNull(_cursorIndexOfAutomaticReconnect) && _cursor.isNull(_cursorIndexOfDistanceOpen) && _cursor.isNull(_cursorIndexOfDistanceClose)) {
          _tmpAutomaticSettings = null;
        } else {
          final boolean _tmpAutoOpen;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoOpen);
          _tmpAutoOpen = _tmp_2 != 0;
          final boolean _tmpAutoClose;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoClose);
          _tmpAutoClose = _tmp_3 != 0;
          final int _tmpAutomaticReconnect_1;
          _tmpAutomaticReconnect_1 = _cursor.getInt(_cursorIndexOfAutomaticReconnect);
          final int _tmpDistanceOpen;
          _tmpDistanceOpen = _cursor.getInt(_cursorIndexOfDistanceOpen);
          final int _tmpDistanceClose;
          _tmpDistanceClose = _cursor.getInt(_cursorIndexOfDistanceClose);
          _tmpAutomaticSettings = new AutomaticSettings(_tmpAutoOpen,_tmpAutoClose,_tmpAutomaticReconnect_1,_tmpDistanceOpen,_tmpDistanceClose);
        }
        final AlarmSettings _tmpAlarmSettings;
        // Same all-NULL rule as the automatic group, applied to the four alarm columns.
        if (_cursor.isNull(_cursorIndexOfAlarm) && _cursor.isNull(_cursorIndexOfSilentAlarm) && _cursor.isNull(_cursorIndexOfPreAlarm) && _cursor.isNull(_cursorIndexOfAlarmSensibility)) {
          _tmpAlarmSettings = null;
        } else {
          final boolean _tmpAlarm;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAlarm);
          _tmpAlarm = _tmp_4 != 0;
          final boolean _tmpSilentAlarm;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSilentAlarm);
          _tmpSilentAlarm = _tmp_5 != 0;
          final boolean _tmpPreAlarm;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfPreAlarm);
          _tmpPreAlarm = _tmp_6 != 0;
          final int _tmpAlarmSensibility;
          _tmpAlarmSensibility = _cursor.getInt(_cursorIndexOfAlarmSensibility);
          _tmpAlarmSettings = new AlarmSettings(_tmpAlarm,_tmpSilentAlarm,_tmpPreAlarm,_tmpAlarmSensibility);
        }
        final SoundSettings _tmpSoundSettings;
        // Same all-NULL rule, applied to the four sound columns.
        if (_cursor.isNull(_cursorIndexOfSoundmode) && _cursor.isNull(_cursorIndexOfLockingSound) && _cursor.isNull(_cursorIndexOfUnlockingSound) && _cursor.isNull(_cursorIndexOfWarningSound)) {
          _tmpSoundSettings = null;
        } else {
          final int _tmpSoundmode;
          _tmpSoundmode = _cursor.getInt(_cursorIndexOfSoundmode);
          final boolean _tmpLockingSound;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfLockingSound);
          _tmpLockingSound = _tmp_7 != 0;
          final boolean _tmpUnlockingSound;
          final int _tmp_8;
          _tmp_8 = _cursor.getInt(_cursorIndexOfUnlockingSound);
          _tmpUnlockingSound = _tmp_8 != 0;
          final boolean _tmpWarningSound;
          final int _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfWarningSound);
          _tmpWarningSound = _tmp_9 != 0;
          _tmpSoundSettings = new SoundSettings(_tmpSoundmode,_tmpLockingSound,_tmpUnlockingSound,_tmpWarningSound);
        }
        // The constructor order (key, id, two flags, interval, then the three groups) must match
        // the Settings constructor.
        _result = new Settings(_tmpSettingsId,_tmpId,_tmpBatteryOptimizing,_tmpAutomacticReconnect,_tmpReconnectInterval,_tmpAutomaticSettings,_tmpAlarmSettings,_tmpSoundSettings);
      } else {
        // No matching row gives null, so callers must check before using the result.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored row, with its nested groups rebuilt by the same rules as the single-row
   * read. An empty table gives an empty list, never null.
   */
  @Override
  public List<Settings> getAllSettings() {
    // SQLite table names are case-insensitive, so SETTINGS names the same table as Settings.
    final String _sql = "SELECT * FROM SETTINGS";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSettingsId = CursorUtil.getColumnIndexOrThrow(_cursor, "settingsId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBatteryOptimizing = CursorUtil.getColumnIndexOrThrow(_cursor, "SMART_BATTERY_OPTIMIZATION");
      final int _cursorIndexOfAutomacticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTOMATIC_RECONNECT");
      final int _cursorIndexOfReconnectInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "RECONNECT_INTERVAL");
      final int _cursorIndexOfAutoOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_OPEN");
      final int _cursorIndexOfAutoClose = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_CLOSE");
      final int _cursorIndexOfAutomaticReconnect = CursorUtil.getColumnIndexOrThrow(_cursor, "AUTO_RECONNECT");
      final int _cursorIndexOfDistanceOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_OPEN");
      final int _cursorIndexOfDistanceClose = CursorUtil.getColumnIndexOrThrow(_cursor, "DISTANCE_CLOSE");
      final int _cursorIndexOfAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM");
      final int _cursorIndexOfSilentAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "SILENT_ALARM");
      final int _cursorIndexOfPreAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "PRE_ALARM");
      final int _cursorIndexOfAlarmSensibility = CursorUtil.getColumnIndexOrThrow(_cursor, "ALARM_SENSIBILITY");
      final int _cursorIndexOfSoundmode = CursorUtil.getColumnIndexOrThrow(_cursor, "SOUNDMODE");
      final int _cursorIndexOfLockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCKING_SOUND");
      final int _cursorIndexOfUnlockingSound = CursorUtil.getColumnIndexOrThrow(_cursor, "UNLOCKING_SOUND");
      final int _cursorIndexOfWarningSound = CursorUtil.getColumnIndexOrThrow(_cursor, "WARNING_SOUND");
      // The list is presized to the row count, so it never has to grow during the loop.
      final List<Settings> _result = new ArrayList<Settings>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Settings _item;
        final int _tmpSettingsId;
        _tmpSettingsId = _cursor.getInt(_cursorIndexOfSettingsId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final boolean _tmpBatteryOptimizing;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBatteryOptimizing);
        _tmpBatteryOptimizing = _tmp != 0;
        final boolean _tmpAutomacticReconnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAutomacticReconnect);
        _tmpAutomacticReconnect = _tmp_1 != 0;
        final int _tmpReconnectInterval;
        _tmpReconnectInterval = _cursor.getInt(_cursorIndexOfReconnectInterval);
        final AutomaticSettings _tmpAutomaticSettings;
        // Same all-NULL test as in getSettingsForForeignId: a group is null only when every one of
        // its columns is NULL.
        if (_cursor.isNull(_cursorIndexOfAutoOpen) && _cursor.isNull(_cursorIndexOfAutoClose) && _cursor.isNull(_cursorIndexOfAutomaticReconnect) && _cursor.isNull(_cursorIndexOfDistanceOpen) && _cursor.isNull(_cursorIndexOfDistanceClose)) {
          _tmpAutomaticSettings = null;
        } else {
          final boolean _tmpAutoOpen;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfAutoOpen);
          _tmpAutoOpen = _tmp_2 != 0;
          final boolean _tmpAutoClose;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoClose);
          _tmpAutoClose = _tmp_3 != 0;
          final int _tmpAutomaticReconnect_1;
          _tmpAutomaticReconnect_1 = _cursor.getInt(_cursorIndexOfAutomaticReconnect);
          final int _tmpDistanceOpen;
          _tmpDistanceOpen = _cursor.getInt(_cursorIndexOfDistanceOpen);
          final int _tmpDistanceClose;
          _tmpDistanceClose = _cursor.getInt(_cursorIndexOfDistanceClose);
          _tmpAutomaticSettings = new AutomaticSettings(_tmpAutoOpen,_tmpAutoClose,_tmpAutomaticReconnect_1,_tmpDistanceOpen,_tmpDistanceClose);
        }
        final AlarmSettings _tmpAlarmSettings;
        if (_cursor.isNull(_cursorIndexOfAlarm) && _cursor.isNull(_cursorIndexOfSilentAlarm) && _cursor.isNull(_cursorIndexOfPreAlarm) && _cursor.isNull(_cursorIndexOfAlarmSensibility)) {
          _tmpAlarmSettings = null;
        } else {
          final boolean _tmpAlarm;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAlarm);
          _tmpAlarm = _tmp_4 != 0;
          final boolean _tmpSilentAlarm;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSilentAlarm);
          _tmpSilentAlarm = _tmp_5 != 0;
          final boolean _tmpPreAlarm;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfPreAlarm);
          _tmpPreAlarm = _tmp_6 != 0;
          final int _tmpAlarmSensibility;
          _tmpAlarmSensibility = _cursor.getInt(_cursorIndexOfAlarmSensibility);
          _tmpAlarmSettings = new AlarmSettings(_tmpAlarm,_tmpSilentAlarm,_tmpPreAlarm,_tmpAlarmSensibility);
        }
        final SoundSettings _tmpSoundSettings;
        if (_cursor.isNull(_cursorIndexOfSoundmode) && _cursor.isNull(_cursorIndexOfLockingSound) && _cursor.isNull(_cursorIndexOfUnlockingSound) && _cursor.isNull(_cursorIndexOfWarningSound)) {
          _tmpSoundSettings = null;
        } else {
          final int _tmpSoundmode;
          _tmpSoundmode = _cursor.getInt(_cursorIndexOfSoundmode);
          final boolean _tmpLockingSound;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfLockingSound);
          _tmpLockingSound = _tmp_7 != 0;
          final boolean _tmpUnlockingSound;
          final int _tmp_8;
          _tmp_8 = _cursor.getInt(_cursorIndexOfUnlockingSound);
          _tmpUnlockingSound = _tmp_8 != 0;
          final boolean _tmpWarningSound;
          final int _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfWarningSound);
          _tmpWarningSound = _tmp_9 != 0;
          _tmpSoundSettings = new SoundSettings(_tmpSoundmode,_tmpLockingSound,_tmpUnlockingSound,_tmpWarningSound);
        }
        // Each row becomes a new Settings object, added in cursor order.
        _item = new Settings(_tmpSettingsId,_tmpId,_tmpBatteryOptimizing,_tmpAutomacticReconnect,_tmpReconnectInterval,_tmpAutomaticSettings,_tmpAlarmSettings,_tmpSoundSettings);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Collects every settingsId into an array sized by the row count; an empty table gives a
   * length-0 array.
   */
  @Override
  public int[] getAllSettingsIds() {
    final String _sql = "SELECT settingsId FROM Settings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result[] = new int[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final int _item;
        // Index 0 is safe because the query selects only the settingsId column.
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

  /**
   * Reads the battery flag of the first row whose id matches. When no row matches, the result is
   * false, the same as a stored 0.
   */
  @Override
  public boolean isBatteryOptimization(final int id) {
    final String _sql = "SELECT SMART_BATTERY_OPTIMIZATION FROM SETTINGS WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        // Any nonzero value counts as true, and a NULL value reads as 0, giving false.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the AUTOMATIC_RECONNECT flag, which is the top-level column and not the AUTO_RECONNECT
   * column of the automatic group. No matching row gives false.
   */
  @Override
  public boolean isAutomaticReconnect(final int id) {
    final String _sql = "SELECT AUTOMATIC_RECONNECT FROM SETTINGS WHERE id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column here maps directly to an int; no type converter is
   * needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

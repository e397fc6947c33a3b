/*
 * Room queries for alarm rows keyed by lock id, plus trimming of old rows.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.List;

@Dao
public interface AlarmDao {

    @Insert
    void addAlarm(Lock.Alarm alarm);

    @Query("DELETE FROM ALARM WHERE id LIKE :id")
    void deleteAlarms(int id);

    /**
     * Keeps rows whose timestamp is among the 100 newest in the whole table, not per lock. Rows
     * that share a kept timestamp survive as well.
     */
    @Query("DELETE FROM ALARM WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM ALARM ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();

    @Query("SELECT * FROM ALARM WHERE id LIKE :id")
    List<Lock.Alarm> getAlarmsById(int id);

    @Query("SELECT * FROM ALARM WHERE id LIKE :id")
    Lock.Alarm getAlarmById(int id);

    @Query("SELECT * FROM ALARM WHERE id LIKE :id")
    LiveData<List<Lock.Alarm>> observeAlarmData(int id);
}

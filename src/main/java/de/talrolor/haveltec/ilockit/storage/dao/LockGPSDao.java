/*
 * Room access to a lock's GPS rows: insert, delete and read by id, observe them as LiveData, and
 * trim the table.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock.LockGPSData;

import java.util.List;

@Dao
public interface LockGPSDao {

    @Insert
    void addLockGPSData(LockGPSData lockGPSData);

    @Query("DELETE FROM LOCKGPSDATA WHERE id LIKE :id")
    void deleteLockGPSData(int id);

    /**
     * Trims to the 100 newest timestamps across all locks. Rows tied with a kept timestamp are
     * kept, so more than 100 rows may remain.
     */
    @Query("DELETE FROM LOCKGPSDATA WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKGPSDATA ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();

    @Query("SELECT * FROM LOCKGPSDATA WHERE id LIKE :id")
    LiveData<List<LockGPSData>> observeLockGPSData(int id);

    @Query("SELECT * FROM LOCKGPSDATA WHERE id LIKE :id")
    LockGPSData getLockGPS(int id);

    @Query("SELECT * FROM LOCKGPSDATA WHERE id LIKE :id")
    List<LockGPSData> getLockGPSData(int id);
}

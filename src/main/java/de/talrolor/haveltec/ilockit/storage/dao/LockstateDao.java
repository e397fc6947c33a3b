/*
 * Room access to a lock's state history by id: insert, delete, read once or as LiveData, and trim
 * to the 100 newest timestamps in the whole table.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;

import java.util.List;

@Dao
public interface LockstateDao {

    @Insert
    void addLockstate(Lockstate lockstate);

    @Query("DELETE FROM LOCKSTATE WHERE id LIKE :id")
    void deleteLockstates(int id);

    @Query("DELETE FROM LOCKSTATE WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKSTATE ORDER BY TIMESTAMP DESC LIMIT 100)")
    void checkTheLimit();

    @Query("SELECT * FROM LOCKSTATE WHERE id LIKE :id")
    LiveData<List<Lockstate>> observeLockstateData(int id);

    /**
     * Room returns the first matching row, or null when none matches; getLockstatesById returns
     * all matching rows.
     */
    @Query("SELECT * FROM LOCKSTATE WHERE id LIKE :id")
    Lockstate getLockstateById(int id);

    @Query("SELECT * FROM LOCKSTATE WHERE id LIKE :id")
    List<Lockstate> getLockstatesById(int id);
}

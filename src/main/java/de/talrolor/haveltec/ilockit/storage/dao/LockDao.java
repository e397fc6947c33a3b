/*
 * Declares the Room queries and writes for Lock rows. Room supplies the bodies of the abstract
 * methods, while the two concrete methods combine them inside one transaction. Rows without a
 * mac_address form the set that getAllGPSLocks reads and removeAllGPSLocks clears.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.List;

@Dao
public abstract class LockDao {
    /**
     * IGNORE skips a conflicting row instead of throwing; addLock then returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long addLock(Lock lock);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void addLocks(List<Lock> locks);

    /**
     * REPLACE lets the update remove any other row whose unique values collide with the new ones.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void updateLock(Lock lock);

    @Transaction
    public Lock updateAndGetNewLock(Lock lock, int lockId) {
        updateLock(lock);
        return getLockById(lockId);
    }

    @Query("select * from Lock")
    public abstract List<Lock> getAllLocks();

    @Transaction
    @Query("select * from Lock WHERE mac_address IS NULL")
    public abstract List<Lock> getAllGPSLocks();

    @Transaction
    @Query("select * from Lock WHERE mac_address IS NOT NULL OR ble_mac_address IS NOT NULL")
    public abstract List<Lock> getAllLocksWithLockId();

    @Query("select * from Lock where mac_address like :macAddress")
    public abstract Lock getLockByMacAddress(String macAddress);

    @Query("select * from Lock where id like :lockId")
    public abstract Lock getLockById(int lockId);

    @Query("delete from Lock where id like :lockId")
    public abstract void removeLockById(int lockId);

    @Query("delete from Lock WHERE mac_address IS NULL")
    public abstract void removeAllGPSLocks();

    /**
     * Each lock is looked up by its mac address. A lock with a null mac never matches LIKE, so it
     * is always added and never updated.
     */
    @Transaction
    public void checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(List<Lock> pLockList) {
        for(Lock lock : pLockList) {
            Lock lockDB = getLockByMacAddress(lock.getMacAddress());
            if(lockDB == null) {
                addLock(lock);
            } else {
                updateLock(lock);
            }
        }
    }

}

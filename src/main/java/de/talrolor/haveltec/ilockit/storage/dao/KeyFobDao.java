package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;

import java.util.List;

@Dao
public abstract class KeyFobDao {
    private static final String LOG_TAG = KeyFobDao.class.getName();

    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract void addKeyFob(KeyFob keyFob);

    @Update(onConflict = OnConflictStrategy.ABORT)
    public abstract void updateKeyFob(KeyFob keyFob);

    @Transaction
    public KeyFob updateAndGetNewKeyFob(KeyFob keyFob, int lockId) {
        updateKeyFob(keyFob);
        return getKeyFobForMac(lockId);
    }

    @Transaction
    public void checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(KeyFob keyFob, int lockId) {
        // Looks up by the id column. The update branch then matches on the keyFobId that the
        // passed object already carries.
        KeyFob keyFobDB = getKeyFobForMac(lockId);
        if (keyFobDB == null) {
            //Add Key Fob
            int[] keyFobIds = getAllKeyFobIds();
            if (keyFobIds.length>=1) {
                // The new key is one more than the last id returned; for example, ids 0, 1, 2 give
                // 3. With no rows it starts at 1, so the object keeps the key of its row.
                int highestKeyFobId = keyFobIds[keyFobIds.length-1];
                keyFob.setKeyFobId(highestKeyFobId+1);
            } else {
                keyFob.setKeyFobId(1);
            }
            addKeyFob(keyFob);
        } else {
            //Update Key Fob
            updateKeyFob(keyFob);
        }
    }

    @Query("SELECT * FROM KeyFob WHERE id LIKE :macAddress")
    public abstract KeyFob getKeyFobForMac(int macAddress);

    @Query("SELECT * FROM KeyFob")
    public abstract List<KeyFob> getAllKeyFobs();

    @Query("SELECT keyFobId FROM KeyFob")
    public abstract int[] getAllKeyFobIds();
}

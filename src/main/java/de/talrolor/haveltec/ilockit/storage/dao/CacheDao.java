/*
 * Room access to cached rows: insert one, delete one or a batch, and read all of them, by id or by
 * device id.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.network.model.Cache;

import java.util.List;

@Dao
public interface CacheDao {

    /**
     * Room returns the new row's id.
     */
    @Insert
    long insert(Cache cache);

    @Delete
    void deleteCache(Cache cache);

    @Delete
    void deleteCache(List<Cache> cacheList);

    @Query("SELECT * FROM Cache WHERE id LIKE :id")
    Cache getCacheById(long id);

    @Query("SELECT * FROM Cache")
    List<Cache> getCache();

    @Query("SELECT * FROM Cache WHERE deviceId LIKE :deviceId")
    List<Cache> getCacheByDeviceId(String deviceId);
}

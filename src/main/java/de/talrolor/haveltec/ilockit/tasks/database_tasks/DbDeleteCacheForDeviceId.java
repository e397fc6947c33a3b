/*
 * For each device id, reads that device's cached positions and passes the resulting list straight
 * to the cache delete, on a background thread with no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.dao.CacheDao;

/**
 * Deletes all cached positions of the device with the given server id.
 */
public class DbDeleteCacheForDeviceId extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... deviceIds) {
        CacheDao cacheDao = LockDatabase.getInstance(StartApplication.getAppContext()).cacheDao();
        for (String deviceId : deviceIds) {
            // The delete takes the exact rows just read, so it removes what the lookup found at
            // that moment.
            cacheDao.deleteCache(cacheDao.getCacheByDeviceId(deviceId));
        }
        return null;
    }
}

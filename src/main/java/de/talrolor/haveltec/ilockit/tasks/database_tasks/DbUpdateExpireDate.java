package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;

/**
 * Stores the expire date of a GPS lock. The stored lock is found by its server id, since the lock
 * passed in may carry nothing else.
 */
public class DbUpdateExpireDate extends AsyncTask<Lock, Void, Void> {

    @Override
    protected Void doInBackground(Lock... locks) {
        LockDao lockDao = LockDatabase.getInstance(StartApplication.getAppContext()).lockDao();
        for (Lock lock : locks) {
            for (Lock storedLock : lockDao.getAllLocksWithLockId()) {
                if (storedLock.getLockId().equals(lock.getLockId())) {
                    storedLock.setExpireDate(lock.getExpireDate());
                    lockDao.updateLock(storedLock);
                }
            }
        }
        return null;
    }
}

/*
 * For each passed lock, reads the stored row with the same id, copies only the personal code onto
 * it and updates that row. No other field of the passed lock is written.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;

/**
 * Stores the personal code of a lock in its stored row.
 */
public class DbUpdatePersonalCode extends AsyncTask<Lock, Void, Void> {

    @Override
    protected Void doInBackground(Lock... locks) {
        LockDao lockDao = LockDatabase.getInstance(StartApplication.getAppContext()).lockDao();
        for (Lock lock : locks) {
            Lock storedLock = lockDao.getLockById(lock.getId());
            // A lock whose id matches no stored row is skipped without error.
            if (storedLock != null) {
                storedLock.setPersCode(lock.getPersCode());
                lockDao.updateLock(storedLock);
            }
        }
        return null;
    }
}

/*
 * Runs one lock DAO update per argument on a background thread, in argument order. Nothing reports
 * back when the writes finish.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Writes a lock back to its stored row.
 */
public class DbUpdateLock extends AsyncTask<Lock, Void, Void> {

    @Override
    protected Void doInBackground(Lock... locks) {
        for (Lock lock : locks) {
            LockDatabase.getInstance(StartApplication.getAppContext()).lockDao().updateLock(lock);
        }
        return null;
    }
}

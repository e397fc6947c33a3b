/*
 * Runs the DAO query for GPS locks on a background thread and passes the list to onGetGPSLockList
 * on the main thread. There is no cancel callback, so a cancelled task notifies no one.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

/**
 * Loads all stored GPS locks.
 */
public class DbGetAllGPSLocks extends AsyncTask<Void, Void, List<Lock>> {

    private final DatabaseListener listener;

    public DbGetAllGPSLocks(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Lock> doInBackground(Void... voids) {
        return LockDatabase.getInstance(StartApplication.getAppContext()).lockDao().getAllGPSLocks();
    }

    @Override
    protected void onPostExecute(List<Lock> gpsLocks) {
        // Runs on the main thread, so the listener may update views directly.
        listener.onGetGPSLockList(gpsLocks);
    }

    public interface DatabaseListener {
        void onGetGPSLockList(List<Lock> gpsLocks);
    }
}

/*
 * Queries all locks on a background thread, bracketed by two listener calls on the main thread:
 * onStart before the query and onGetLockList with the result after it.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

/**
 * Loads all stored locks.
 */
public class DbGetAllLocks extends AsyncTask<Void, Void, List<Lock>> {

    private final DatabaseListener listener;

    public DbGetAllLocks(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts, so the listener can show a loading
        // state first.
        listener.onStart();
    }

    @Override
    protected List<Lock> doInBackground(Void... voids) {
        return LockDatabase.getInstance(StartApplication.getAppContext()).lockDao().getAllLocks();
    }

    @Override
    protected void onPostExecute(List<Lock> locks) {
        listener.onGetLockList(locks);
    }

    public interface DatabaseListener {
        void onStart();

        void onGetLockList(List<Lock> lockList);
    }
}

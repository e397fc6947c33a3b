/*
 * Runs one DAO call that deletes every GPS lock on a background thread, then calls the listener's
 * onGPSLocksRemoved on the main thread.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Removes all GPS locks, which belong to the account that was signed out.
 */
public class DbRemoveAllGPSLocksAfterSignOut extends AsyncTask<Void, Void, Void> {

    private final DatabaseListener listener;

    public DbRemoveAllGPSLocksAfterSignOut(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        LockDatabase.getInstance(StartApplication.getAppContext()).lockDao().removeAllGPSLocks();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Reached only after the delete returned without an exception, since onPostExecute follows
        // only a completed doInBackground.
        listener.onGPSLocksRemoved();
    }

    public interface DatabaseListener {
        void onGPSLocksRemoved();
    }
}

/*
 * Deletes one lock by id on a background thread and reports the outcome on the main thread. The
 * listener hears onCompleted after a delete that raised no exception, and onCancelled when the DAO
 * call or the argument access threw.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Removes the lock with the given id. A failed delete cancels the task.
 */
public class DbRemoveLock extends AsyncTask<Integer, Void, Void> {

    private static final String LOG_TAG = DbRemoveLock.class.getName();

    private final DatabaseListener listener;

    public DbRemoveLock(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Integer... ids) {
        try {
            LockDatabase.getInstance(StartApplication.getAppContext()).lockDao().removeLockById(ids[0]);
        } catch (Exception e) {
            Log.e(LOG_TAG, "doInBackground: removing the lock failed", e);
            // cancel(false) makes AsyncTask deliver onCancelled instead of onPostExecute, so
            // onCompleted is not called for a failed delete.
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        listener.onCompleted();
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    public interface DatabaseListener {
        void onCompleted();

        void onCancelled();
    }
}

/*
 * Inserts one lock on a background thread, then reads the row back by the id the insert returned.
 * The listener therefore receives the stored copy, not the object passed in. Success reaches the
 * listener through onPostExecute. Any exception becomes a cancel, which AsyncTask routes to
 * onCancelled instead.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;

/**
 * Adds a new lock and hands back the stored copy, which carries the id the database gave it. A
 * failed insert cancels the task.
 */
public class DbAddLock extends AsyncTask<Lock, Void, Lock> {

    private static final String LOG_TAG = DbAddLock.class.getName();

    private final DatabaseListener listener;

    public DbAddLock(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected Lock doInBackground(Lock... locks) {
        LockDao lockDao = LockDatabase.getInstance(StartApplication.getAppContext()).lockDao();
        try {
            // Only the first lock is used. With no argument the index access throws inside the try
            // and cancels the task.
            long id = lockDao.addLock(locks[0]);
            return lockDao.getLockById((int) id);
        } catch (Exception e) {
            Log.e(LOG_TAG, "doInBackground: adding the lock failed", e);
            // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute once this
            // method returns, so the null returned below never reaches onCompleted.
            cancel(false);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Lock lock) {
        listener.onCompleted(lock);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    public interface DatabaseListener {
        void onCompleted(Lock lock);

        void onCancelled();
    }
}

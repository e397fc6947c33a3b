/*
 * Hands the whole list to one DAO call that chooses between insert and update for each lock. It
 * then reads back every stored lock, not only those passed in, and delivers that list to the
 * listener on the main thread. An exception in either step cancels the task, and the listener
 * hears onCanceled instead.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;

import java.util.List;

/**
 * Adds the given locks, or updates those already stored under the same MAC address, and hands
 * back all stored locks with their ids. A failed write cancels the task.
 */
public class DbAddLocks extends AsyncTask<List<Lock>, Void, List<Lock>> {

    private static final String LOG_TAG = DbAddLocks.class.getName();

    private final DatabaseListener listener;

    public DbAddLocks(DatabaseListener listener) {
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final List<Lock> doInBackground(List<Lock>... lists) {
        LockDao lockDao = LockDatabase.getInstance(StartApplication.getAppContext()).lockDao();
        try {
            // Only the first list is used; any further lists passed to execute are ignored.
            lockDao.checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(lists[0]);
            return lockDao.getAllLocks();
        } catch (Exception e) {
            Log.e(LOG_TAG, "doInBackground: adding the locks failed", e);
            cancel(false);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Lock> locks) {
        listener.onCompleted(locks);
    }

    @Override
    protected void onCancelled() {
        listener.onCanceled();
    }

    public interface DatabaseListener {
        void onCompleted(List<Lock> locks);

        void onCanceled();
    }
}

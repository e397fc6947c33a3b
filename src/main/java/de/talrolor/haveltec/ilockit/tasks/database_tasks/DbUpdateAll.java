/*
 * Keeps the lock, settings and key fob passed to the constructor and writes them with three DAO
 * update calls on a background thread: lock first, then settings, then key fob. The optional
 * listener hears onCompleted on the main thread after all three have returned.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Writes a lock, its settings and its key fob back to their stored rows. The listener, if given,
 * is told when all three are written.
 */
public class DbUpdateAll extends AsyncTask<Void, Void, Void> {

    private final Lock lock;
    private final Settings settings;
    private final KeyFob keyFob;
    private final DatabaseListener listener;

    public DbUpdateAll(Lock lock, Settings settings, KeyFob keyFob) {
        // Delegates with a null listener, which onPostExecute checks before calling it.
        this(lock, settings, keyFob, null);
    }

    public DbUpdateAll(Lock lock, Settings settings, KeyFob keyFob, DatabaseListener listener) {
        this.lock = lock;
        this.settings = settings;
        this.keyFob = keyFob;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        lockDatabase.lockDao().updateLock(lock);
        // The three updates are separate calls, not one transaction in this code. An exception in
        // one leaves the earlier writes stored and skips the rest.
        lockDatabase.settingsDao().updateSettings(settings);
        lockDatabase.keyFobDao().updateKeyFob(keyFob);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public interface DatabaseListener {
        void onCompleted();
    }
}

package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Writes the current lock, settings and key fob back, then loads the lock with the given id with
 * its settings and key fob. Settings and key fob the new lock has none of come as the placeholders
 * of initWithDefaults.
 */
public class DbUpdateAndGetNew extends AsyncTask<Void, Void, Lock> {

    private final Lock lock;
    private final Settings settings;
    private final KeyFob keyFob;
    private final int id;
    private final DatabaseListener listener;

    private Settings newSettings;
    private KeyFob newKeyFob;

    public DbUpdateAndGetNew(Lock lock, Settings settings, KeyFob keyFob, int id, DatabaseListener listener) {
        this.lock = lock;
        this.settings = settings;
        this.keyFob = keyFob;
        this.id = id;
        this.listener = listener;
    }

    @Override
    protected Lock doInBackground(Void... voids) {
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        Lock newLock = lockDatabase.lockDao().updateAndGetNewLock(lock, id);
        newSettings = lockDatabase.settingsDao().updateAndGetNewSettings(settings, id);
        newKeyFob = lockDatabase.keyFobDao().updateAndGetNewKeyFob(keyFob, id);
        if (newSettings == null) {
            newSettings = Settings.initWithDefaults();
        }
        if (newKeyFob == null) {
            newKeyFob = KeyFob.initWithDefaults();
        }
        return newLock;
    }

    @Override
    protected void onPostExecute(Lock newLock) {
        listener.onComplete(newLock, newSettings, newKeyFob);
    }

    public interface DatabaseListener {
        void onComplete(Lock lock, Settings settings, KeyFob keyFob);
    }
}

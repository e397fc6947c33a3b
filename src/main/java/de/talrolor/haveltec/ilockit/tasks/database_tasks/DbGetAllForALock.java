/*
 * Looks up the lock whose MAC address was saved as the last selected device, and falls back to the
 * first lock of getAllLocks when that lookup finds none. For a found lock it then loads the
 * settings and key fob stored under the lock's id. A task returns only one value, so the settings
 * and key fob reach onPostExecute through fields. The listener gets all three together on the main
 * thread.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.List;

/**
 * Loads a lock with its settings and key fob: the last selected lock, or else the first stored
 * one. The lock is null when none is stored. Settings and key fob the lock has none of come as
 * the placeholders of initWithDefaults.
 */
public class DbGetAllForALock extends AsyncTask<Void, Void, Lock> {

    private static final String LOG_TAG = DbGetAllForALock.class.getName();

    private final DatabaseListener listener;

    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask's threading rules make the
     * background writes visible to the main-thread callback.
     */
    private Settings settings;
    private KeyFob keyFob;

    public DbGetAllForALock(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected Lock doInBackground(Void... voids) {
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        Lock lock = lockDatabase.lockDao().getLockByMacAddress(
                SharedPreferencesManager.getInstance().load(SharedPreferencesManager.LAST_SELECTED_DEVICE_SP, ""));
        if (lock == null) {
            List<Lock> locks = lockDatabase.lockDao().getAllLocks();
            // Example: with no saved match and stored locks A then B in the returned list, A is
            // chosen. With no stored locks, the lock stays null.
            lock = locks.isEmpty() ? null : locks.get(0);
        }
        if (lock != null) {
            settings = lockDatabase.settingsDao().getSettingsForForeignId(lock.getId());
            keyFob = lockDatabase.keyFobDao().getKeyFobForMac(lock.getId());
        }
        // These checks run even when the lock is null, so the listener never gets null settings or
        // a null key fob.
        if (settings == null) {
            settings = Settings.initWithDefaults();
        }
        if (keyFob == null) {
            keyFob = KeyFob.initWithDefaults();
        }
        Log.d(LOG_TAG, "doInBackground: loaded lock " + lock);
        return lock;
    }

    @Override
    protected void onPostExecute(Lock lock) {
        listener.onComplete(lock, settings, keyFob);
    }

    public interface DatabaseListener {
        void onComplete(Lock lock, Settings settings, KeyFob keyFob);
    }
}

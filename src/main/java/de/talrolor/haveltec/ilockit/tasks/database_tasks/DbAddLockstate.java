/*
 * Inserts each passed lock state through the lockstate DAO on the background thread, one call per
 * item in argument order, with no result or callback for the caller.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores lock state changes in the logbook, then trims the lockstate table to its limit.
 */
public class DbAddLockstate extends AsyncTask<Lock.Lockstate, Void, Void> {

    private static final String LOG_TAG = DbAddLockstate.class.getName();

    @Override
    protected Void doInBackground(Lock.Lockstate... lockstates) {
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        for (Lock.Lockstate lockstate : lockstates) {
            Log.d(LOG_TAG, "doInBackground: add lockstate " + lockstate.getState() + " for lock " + lockstate.getId());
            lockDatabase.lockstateDao().addLockstate(lockstate);
        }
        // The trim runs once per execution, after all the inserts. With no lock states passed, it
        // runs alone.
        lockDatabase.lockstateDao().checkTheLimit();
        return null;
    }
}

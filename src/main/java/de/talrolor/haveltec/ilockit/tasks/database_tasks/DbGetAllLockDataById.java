/*
 * Loads the lock by id on a background thread and, if it is found, attaches its lock states,
 * alarms and GPS data from three DAO queries. The listener follows the OnDatabaseTask protocol:
 * onTaskStarted before the work, then either onTaskCompleted or onTaskCanceled.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Loads the lock with the given id together with its logbook: lock states, alarms and GPS data.
 * The result is null when no lock has that id.
 */
public class DbGetAllLockDataById extends AsyncTask<Integer, Void, Lock> {

    private final OnDatabaseTask onDatabaseTask;

    public DbGetAllLockDataById(OnDatabaseTask onDatabaseTask) {
        this.onDatabaseTask = onDatabaseTask;
    }

    @Override
    protected void onPreExecute() {
        onDatabaseTask.onTaskStarted();
    }

    @Override
    protected Lock doInBackground(Integer... ids) {
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        // Only the first id is used.
        int id = ids[0];
        Lock lock = lockDatabase.lockDao().getLockById(id);
        if (lock != null) {
            lock.setLockstates(lockDatabase.lockstateDao().getLockstatesById(id));
            lock.setAlarms(lockDatabase.alarmDao().getAlarmsById(id));
            lock.setLockGpsDataData(lockDatabase.lockGPSDao().getLockGPSData(id));
        }
        return lock;
    }

    @Override
    protected void onPostExecute(Lock lock) {
        // The listener receives only whether the lock was found; the loaded lock object itself is
        // not handed on.
        onDatabaseTask.onTaskCompleted(lock != null);
    }

    @Override
    protected void onCancelled() {
        onDatabaseTask.onTaskCanceled();
    }
}

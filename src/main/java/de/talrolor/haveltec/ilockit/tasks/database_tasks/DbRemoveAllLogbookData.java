package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Deletes the whole logbook of the lock with the given id: lock states, alarms and GPS data.
 */
public class DbRemoveAllLogbookData extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... ids) {
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        for (int id : ids) {
            lockDatabase.lockstateDao().deleteLockstates(id);
            lockDatabase.alarmDao().deleteAlarms(id);
            lockDatabase.lockGPSDao().deleteLockGPSData(id);
        }
        return null;
    }
}

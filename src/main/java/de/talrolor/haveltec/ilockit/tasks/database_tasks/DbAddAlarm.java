/*
 * Inserts each passed alarm through the alarm DAO on the background thread and gives the caller no
 * result and no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores alarms in the logbook, then trims the alarm table to its limit.
 */
public class DbAddAlarm extends AsyncTask<Lock.Alarm, Void, Void> {

    private static final String LOG_TAG = DbAddAlarm.class.getName();

    @Override
    protected Void doInBackground(Lock.Alarm... alarms) {
        // The database singleton is fetched once and shared by all the inserts and the trim.
        LockDatabase lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());
        for (Lock.Alarm alarm : alarms) {
            Log.d(LOG_TAG, "doInBackground: add alarm for lock " + alarm.getId());
            lockDatabase.alarmDao().addAlarm(alarm);
        }
        // The trim runs once per execution, after every insert. With no alarms passed, it runs
        // alone.
        lockDatabase.alarmDao().checkTheLimit();
        return null;
    }
}

/*
 * For each settings object, writes its battery optimizing flag, automatic reconnect flag and
 * reconnect interval to the row with the settings' id through one DAO call. This runs on a
 * background thread with no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores the reconnect and battery options of the settings' lock.
 */
public class DbUpdateSettingsReconnect extends AsyncTask<Settings, Void, Void> {

    @Override
    protected Void doInBackground(Settings... settingsList) {
        for (Settings settings : settingsList) {
            LockDatabase.getInstance(StartApplication.getAppContext()).settingsDao().updateSettingsReconnect(settings.getId(),
                    settings.isBatteryOptimizing(), settings.isAutomacticReconnect(), settings.getReconnectInterval());
        }
        return null;
    }
}

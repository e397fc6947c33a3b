/*
 * For each settings object, takes its automatic settings and writes five of their values into the
 * row with the settings' id through one column-level DAO update. This runs on a background thread
 * with no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores the automatic open and close options of the settings' lock.
 */
public class DbUpdateSettingsAutomatic extends AsyncTask<Settings, Void, Void> {

    @Override
    protected Void doInBackground(Settings... settingsList) {
        for (Settings settings : settingsList) {
            AutomaticSettings automaticSettings = settings.getAutomaticSettings();
            // Only these five values are passed, in the order the DAO method's parameters take
            // them.
            LockDatabase.getInstance(StartApplication.getAppContext()).settingsDao().updateSettingsAutomatic(settings.getId(),
                    automaticSettings.getAutomaticReconnect(), automaticSettings.isAutoClose(), automaticSettings.isAutoOpen(),
                    automaticSettings.getDistanceOpen(), automaticSettings.getDistanceClose());
        }
        return null;
    }
}

package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores the settings of a lock: added when the lock has none yet, otherwise updated.
 */
public class DbAddOrUpdateSettings extends AsyncTask<Settings, Void, Void> {

    @Override
    protected Void doInBackground(Settings... settingsList) {
        for (Settings settings : settingsList) {
            LockDatabase.getInstance(StartApplication.getAppContext()).settingsDao()
                    .checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(settings, settings.getId());
        }
        return null;
    }
}

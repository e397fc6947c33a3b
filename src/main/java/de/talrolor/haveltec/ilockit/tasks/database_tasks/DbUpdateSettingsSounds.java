/*
 * For each settings object, reads its sound settings and writes the sound mode and the locking,
 * unlocking and warning sound flags into the row with the settings' id through one DAO call. This
 * runs on a background thread with no callback.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SoundSettings;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores the sound options of the settings' lock.
 */
public class DbUpdateSettingsSounds extends AsyncTask<Settings, Void, Void> {

    @Override
    protected Void doInBackground(Settings... settingsList) {
        for (Settings settings : settingsList) {
            SoundSettings soundSettings = settings.getSoundSettings();
            LockDatabase.getInstance(StartApplication.getAppContext()).settingsDao().updateSettingsSound(settings.getId(),
                    soundSettings.getSoundmode(), soundSettings.isLockingSound(), soundSettings.isUnlockingSound(),
                    soundSettings.isWarningSound());
        }
        return null;
    }
}

/*
 * Declares the settings queries as abstract methods and builds two compound operations on them.
 * One updates and then re-reads; the other inserts or updates, keyed on a lock id.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import de.talrolor.haveltec.ilockit.screens.settings.Settings;

import java.util.List;

public abstract class SettingsDao {

    private static final String LOG_TAG = SettingsDao.class.getName();

    public abstract List<Settings> getAllSettings();

    public abstract Settings getSettingsForForeignId(int id);

    public abstract int[] getAllSettingsIds();

    /**
     * Returns the row re-read by lockId after the update. That is null when no row carries that
     * foreign id.
     */
    public Settings updateAndGetNewSettings(Settings settings, int lockId) {
        this.updateSettings(settings);
        return this.getSettingsForForeignId(lockId);
    }

    public abstract void addSettings(Settings settings);

    public abstract void updateSettings(Settings settings);

    /**
     * A new id is the last element of getAllSettingsIds plus one, so for ids [1, 2, 5] the new
     * settings get 6. The result exceeds every id only when that last element is the largest.
     */
    public void checkIfSettingsStillAddedIfYesUpdateOtherwiseAdd(Settings settings, int lockId) {
        if (getSettingsForForeignId(lockId) == null) {
            int[] ids = getAllSettingsIds();
            if (ids.length >= 1) {
                settings.setSettingsId(ids[ids.length - 1] + 1);
            } else {
                // An empty table starts numbering at 1, so the object keeps the key of its row.
                settings.setSettingsId(1);
            }
            this.addSettings(settings);
        } else {
            // An existing row for lockId is updated from the given object as it is, keeping
            // whatever settingsId the object carries.
            this.updateSettings(settings);
        }
    }

    public abstract boolean isAutomaticReconnect(int foreignId);

    public abstract boolean isBatteryOptimization(int foreignId);

    public abstract void updateSettingsReconnect(int foreignId, boolean batteryOptimization, boolean automaticReconnect, int reconnectInterval);

    public abstract void updateSettingsAlarm(int foreignId, boolean alarm, boolean silentAlarm, boolean preAlarm, int alarmSensibility);

    public abstract void updateSettingsSound(int foreignId, int soundMode, boolean lockingSound, boolean unlockingSound, boolean warningSound);

    public abstract void updateSettingsAutomatic(int foreignId, int automaticReconnect, boolean autoClose, boolean autoOpen, int distanceOpen, int distanceClose);
}

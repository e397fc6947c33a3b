/*
 * Mutable aggregate of top-level flags and values (id, battery optimizing, automatic reconnect,
 * reconnect interval) plus three nested groups: AutomaticSettings, AlarmSettings and
 * SoundSettings. There are two constructors, one that also sets settingsId and one that leaves it
 * at 0. initWithDefaults builds a fixed default instance. toString composes the nested groups' own
 * toString output into one string.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import android.util.Log;

public class Settings {

    private final static String LOG_TAG = Settings.class.getName();

    /**
     * Separate from id. Only the eight-argument constructor or setSettingsId assigns it; otherwise
     * it keeps the int default 0.
     */
    private int settingsId;

    private int id;

    private boolean isBatteryOptimizing;
    private boolean isAutomacticReconnect;

    private int reconnectInterval;

    private AutomaticSettings automaticSettings;
    private AlarmSettings alarmSettings;
    private SoundSettings soundSettings;


    /**
     * Leaves settingsId at 0. initWithDefaults builds its instance through this constructor.
     */
    public Settings(int id, boolean isBatteryOptimizing, boolean isAutomacticReconnect, int reconnectInterval, AutomaticSettings automaticSettings, AlarmSettings alarmSettings, SoundSettings soundSettings) {
        this.id = id;
        this.isBatteryOptimizing = isBatteryOptimizing;
        this.isAutomacticReconnect = isAutomacticReconnect;
        this.reconnectInterval = reconnectInterval;
        this.automaticSettings = automaticSettings;
        this.alarmSettings = alarmSettings;
        this.soundSettings = soundSettings;
    }

    /**
     * Same as the constructor above, except settingsId comes first and is stored.
     */
    public Settings(int settingsId, int id, boolean isBatteryOptimizing, boolean isAutomacticReconnect, int reconnectInterval, AutomaticSettings automaticSettings, AlarmSettings alarmSettings, SoundSettings soundSettings) {
        this.settingsId = settingsId;
        this.id = id;
        this.isBatteryOptimizing = isBatteryOptimizing;
        this.isAutomacticReconnect = isAutomacticReconnect;
        this.reconnectInterval = reconnectInterval;
        this.automaticSettings = automaticSettings;
        this.alarmSettings = alarmSettings;
        this.soundSettings = soundSettings;
    }

    public int getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(int settingsId) {
        this.settingsId = settingsId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isBatteryOptimizing() {
        return isBatteryOptimizing;
    }

    public void setBatteryOptimizing(boolean batteryOptimizing) {
        isBatteryOptimizing = batteryOptimizing;
    }

    public boolean isAutomacticReconnect() {
        return isAutomacticReconnect;
    }

    public void setAutomacticReconnect(boolean automacticReconnect) {
        isAutomacticReconnect = automacticReconnect;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public AutomaticSettings getAutomaticSettings() {
        return automaticSettings;
    }

    public void setAutomaticSettings(AutomaticSettings automaticSettings) {
        this.automaticSettings = automaticSettings;
    }

    public AlarmSettings getAlarmSettings() {
        return alarmSettings;
    }

    public void setAlarmSettings(AlarmSettings alarmSettings) {
        this.alarmSettings = alarmSettings;
    }

    public SoundSettings getSoundSettings() {
        return soundSettings;
    }

    public void setSoundSettings(SoundSettings soundSettings) {
        this.soundSettings = soundSettings;
    }

    public static Settings initWithDefaults() {
        Log.d(LOG_TAG, "initWithDefaults: ");
        // Defaults are id 123, battery optimizing true, automatic reconnect true and reconnect
        // interval 0. Each nested group is built only from false and 0 arguments.
        return new Settings(123,true,true,0,
                new AutomaticSettings(false, false, 0, 0,  0),
                new AlarmSettings(false, false, false, 0),
                new SoundSettings(0, false, false, false));
    }

    @Override
    public String toString() {
        // Calls toString on all three nested groups, so each must be non-null here. The nested
        // text gets an extra pair of braces, and the int id is shown in quotes, e.g. id='123',
        // automaticSettings={AutomaticSettings{...}}.
        return "Settings{" +
                "settingsId=" + settingsId +
                ", id='" + id + '\'' +
                ", isBatteryOptimizing=" + isBatteryOptimizing +
                ", isAutomacticReconnect=" + isAutomacticReconnect +
                ", reconnectInterval=" + reconnectInterval +
                ", automaticSettings={" + automaticSettings.toString() + '}' +
                ", alarmSettings={" + alarmSettings.toString() + '}' +
                ", soundSettings={" + soundSettings.toString() + '}' +
                '}';
    }
}

/*
 * Carries one lock's alarm switch, silent alarm flag, pre-alarm flag and sensibility as plain
 * fields with getters and setters. Nothing here checks the values, so keeping the sensibility
 * within 1 to 4 is up to callers.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

/**
 * Mutable holder for the alarm options of a lock. The sensibility runs from 1 (very low) to 4.
 */
public class AlarmSettings {

    /**
     * Whether the alarm is on at all; the silent and pre-alarm flags are stored independently of
     * it.
     */
    private boolean alarm;
    private boolean silentAlarm;
    private boolean preAlarm;
    private int alarmSensibility;

    public AlarmSettings(boolean alarm, boolean silentAlarm, boolean preAlarm, int alarmSensibility) {
        this.alarm = alarm;
        this.silentAlarm = silentAlarm;
        this.preAlarm = preAlarm;
        this.alarmSensibility = alarmSensibility;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isSilentAlarm() {
        return silentAlarm;
    }

    public void setSilentAlarm(boolean silentAlarm) {
        this.silentAlarm = silentAlarm;
    }

    public boolean isPreAlarm() {
        return preAlarm;
    }

    public void setPreAlarm(boolean preAlarm) {
        this.preAlarm = preAlarm;
    }

    public int getAlarmSensibility() {
        return alarmSensibility;
    }

    public void setAlarmSensibility(int alarmSensibility) {
        this.alarmSensibility = alarmSensibility;
    }

    /**
     * Lists every field, for logging a settings state.
     */
    @Override
    public String toString() {
        return "AlarmSettings{" +
                "alarm=" + alarm +
                ", silentAlarm=" + silentAlarm +
                ", preAlarm=" + preAlarm +
                ", alarmSensibility=" + alarmSensibility +
                '}';
    }
}

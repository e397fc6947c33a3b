/*
 * Names the three alarm switches whose checked state a view can set.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

public enum AlarmOptions {
    ALARM_SETTINGS,
    SILENT_ALARM,
    PRE_ALARM
}

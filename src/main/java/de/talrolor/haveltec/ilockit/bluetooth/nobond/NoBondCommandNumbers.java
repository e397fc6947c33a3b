/*
 * Lists the command kinds passed with user or general input/output data to no-bond listeners.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

public enum NoBondCommandNumbers {
    ALARM_SETTINGS,
    TON_SETTINGS,
    AUTOMATIC_SETTINGS,
    PERSONAL_CODE,
    SHARING_CODE,
    ALARM_TIMES,
    BATTERY_LEVEL,
    LOCK_STATE,
    KEY_FOB_PLUS_INFORMATIONS,
    DFU_CHALLENGE;
}

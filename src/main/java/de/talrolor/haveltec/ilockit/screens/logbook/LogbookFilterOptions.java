package de.talrolor.haveltec.ilockit.screens.logbook;

/**
 * The entry types the logbook filter icons switch on and off.
 */
public enum LogbookFilterOptions {
    LOCK_ERROR,
    LOCK_STATE,
    ALARM
}

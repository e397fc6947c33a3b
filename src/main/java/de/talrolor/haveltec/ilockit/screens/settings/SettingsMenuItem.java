package de.talrolor.haveltec.ilockit.screens.settings;

/**
 * The entries of the settings menu, each opening its own settings screen.
 */
public enum SettingsMenuItem {
    MY_I_LOCK_IT,
    AUTOMATIC_RECONNECT,
    AUTOMATIC_CONTROLL,
    SECURITY,
    SHARING,
    KEY_FOB,
    SOUNDS,
    OTHERS
}

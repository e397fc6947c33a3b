package de.talrolor.haveltec.ilockit.screens.home;

/**
 * Connection states the Home screen shows as an icon.
 */
public enum HomeStates {
    DISCONNECTED,
    INITIALIZING,
    CONNECTED
}

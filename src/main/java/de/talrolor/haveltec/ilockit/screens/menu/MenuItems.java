package de.talrolor.haveltec.ilockit.screens.menu;

/**
 * The screens a drawer menu entry can stand for.
 */
public enum MenuItems {
    HOME,
    SETTINGS,
    HELP,
    SUPPORT,
    UPDATE_CHECK,
    INFO,
    EXIT,
    LOGBOOK,
    LICENSE,
    LIVE_TRACKING
}

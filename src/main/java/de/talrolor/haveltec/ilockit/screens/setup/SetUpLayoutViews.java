package de.talrolor.haveltec.ilockit.screens.setup;

/**
 * Layouts a setup page can ask SetUpActivity to show.
 */
public enum SetUpLayoutViews {
    SEARCH_VIEW,
    HELP_VIEW
}

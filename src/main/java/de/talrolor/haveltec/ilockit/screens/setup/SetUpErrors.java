package de.talrolor.haveltec.ilockit.screens.setup;

/**
 * Errors a setup page can report to SetUpActivity.
 */
public enum SetUpErrors {
    SEARCH,
    LOCATION_PERMISSION,
    BONDING,
    SQL_ADD,
    OLD_VERSION,
    NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION,
    GENERAL
}

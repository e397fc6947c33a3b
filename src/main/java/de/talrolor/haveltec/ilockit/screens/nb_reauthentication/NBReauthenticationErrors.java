package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

/**
 * Errors a re-authentication page can report to NBReauthenticationActivity.
 */
public enum NBReauthenticationErrors {
    SEARCH,
    TASTER,
    GENERAL
}

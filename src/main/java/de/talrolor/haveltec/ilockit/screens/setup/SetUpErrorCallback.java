package de.talrolor.haveltec.ilockit.screens.setup;

/**
 * Errors of the lock setup, reported by the Bluetooth layer to the setup screen.
 */
public interface SetUpErrorCallback {

    void searchError();

    void bondingError();

    void sqlAddError();

    void oldAppVersion();

    void generalError();

    void notSignInOrNoInternetConnection();
}

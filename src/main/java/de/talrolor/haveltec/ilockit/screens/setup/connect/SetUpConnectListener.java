package de.talrolor.haveltec.ilockit.screens.setup.connect;

/**
 * Progress of connecting to a new lock during setup.
 */
public interface SetUpConnectListener {

    /**
     * The lock already has a personal colour code, given as its digits.
     */
    void onColorCodeSelected(String code);

    void onStateUpdateReceived(String state);

    void onConnectSuccess(boolean oldAppVersion);
}

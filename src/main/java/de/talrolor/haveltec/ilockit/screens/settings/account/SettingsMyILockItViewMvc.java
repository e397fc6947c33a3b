package de.talrolor.haveltec.ilockit.screens.settings.account;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the "my lock" screen: name, firmware and personal code of the current lock.
 */
public interface SettingsMyILockItViewMvc extends ObservableViewMvc<SettingsMyILockItViewMvc.Listener> {

    interface Listener {
        void onFactoryResetClicked();

        void onChangeLockNameClicked();

        void onFirmwareUpdateClicked();

        void onChangePersonalCodeClicked();

        void onRemoveLockClicked();
    }

    void showProgress(String message);

    void hideProgress();

    void disableSettings();

    void enableSettings();

    void setLockName(String name);

    void setFirmwareVersion(String firmware);

    void setPersonalCodeText(String text);

    /**
     * The code is a string of digits: 0 green, 1 blue, 2 red, 3 ice blue.
     */
    void setPersonalCode(String code);

    void hideLayoutForHW1();
}

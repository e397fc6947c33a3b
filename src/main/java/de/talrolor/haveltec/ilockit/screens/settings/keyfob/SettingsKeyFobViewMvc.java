package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the key fob settings: the automatic mode of a classic fob, its reconnect
 * interval, pairing a new fob and the firmware of a plus fob.
 */
public interface SettingsKeyFobViewMvc extends ObservableViewMvc<SettingsKeyFobViewMvc.Listener> {

    interface Listener {
        void onAutomaticReconnectClicked(boolean isAutoClicked);

        void onAutomaticOpeningClicked(boolean isAutoClicked);

        void onAutomaticClosingClicked(boolean isAutoClicked);

        void onAutomaticReconnectIntervallChanged(int value);

        void onInfoAutomaticReconnectClicked();

        void onInfoAutomaticReconnectIntervallClicked();

        void onPairNewKeyFobClicked();

        void onFirmwareUpdateClicked();
    }

    void setAutomaticReconnectSpinnerAdapter(int currentInterval);

    void setKeyFobClassicOptions(KeyFobClassicOptions option, boolean checked);

    void hideProgress();

    void showKeyFobPlusSettings(int serial, byte firmware);

    void hideAutomticReconnect();

    void showAutomaticReconnect();

    void hide();

    void disableSettings();

    void enableSettings();
}

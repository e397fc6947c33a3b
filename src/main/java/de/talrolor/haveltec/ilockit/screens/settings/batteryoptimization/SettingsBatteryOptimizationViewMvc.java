/*
 * Declares the reconnect and energy saving view, which reports each switch's new state and the
 * info taps. The controller shows or hides the energy saving part, sets either switch through
 * BatteryOptimizationOptions, and enables or disables the settings.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the automatic reconnect and smart energy saving screen.
 */
public interface SettingsBatteryOptimizationViewMvc extends ObservableViewMvc<SettingsBatteryOptimizationViewMvc.Listener> {

    interface Listener {
        void onAutomaticReconnectClicked(boolean isAutomaticReconnectOn);

        void onSmartEnergySavingClicked(boolean isSmartEnergySavingOn);

        void onInfoAutomaticReconnectClicked();

        void onInfoSmartEnergySavingClicked();
    }

    void showSmartEnergySaving();

    void hideSmartEnergySaving();

    void enableSettings();

    void disableSettings();

    void setBatteryOptimizationChecked(BatteryOptimizationOptions options, boolean isOn);

    void disableAutomaticReconnect();
}

/*
 * Declares what the automatic open and close view reports: switch and distance changes, info taps
 * and the do-not-disturb exit. The controller can set each mode's visibility and checked state,
 * picked by AutomodeOptions, as well as both distances, the open distance maximum and the enabled
 * state. Both distances can also be read back.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the automatic open and close screen.
 */
public interface SettingsAutomodeViewMvc extends ObservableViewMvc<SettingsAutomodeViewMvc.Listener> {

    interface Listener {
        void onAutomodeOpenClicked(boolean checked);

        void onAutomodeCloseClicked(boolean checked);

        void onAutomodeOpenDistanceChanged(int progress);

        void onAutomodeCloseDistanceChanged(int progress);

        void onInfoAutomodeOpenClicked();

        void onInfoAutomodeCloseClicked();

        void onDeactivateDoNotDisturbModeClicked();
    }

    void toggleAutoModeOptions(AutomodeOptions autoMode, boolean isVisible);

    void setDoNotDisturbMode(boolean active);

    void disableSettings();

    void enableSettings();

    void setAutomodeChecked(AutomodeOptions autoMode, boolean checked);

    void setAutomodeOpenDistanceMax(int max);

    void setAutomodeOpenDistanceProgress(int progress);

    void setAutomodeCloseDistanceProgress(int progress);

    int getAutomodeOpenDistance();

    int getAutomodeCloseDistance();
}

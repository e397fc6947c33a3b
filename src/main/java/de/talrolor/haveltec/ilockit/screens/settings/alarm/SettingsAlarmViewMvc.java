/*
 * Declares what the alarm settings view reports: switch changes, sensibility changes, info taps
 * and the do-not-disturb exit. It also declares what the controller can set: the checked state per
 * AlarmOptions, the sensibility, the do-not-disturb state, a classic layout, and which options
 * show for a given firmware version, plus variant and alarm state.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the alarm settings screen.
 */
public interface SettingsAlarmViewMvc extends ObservableViewMvc<SettingsAlarmViewMvc.Listener> {

    interface Listener {
        void onAlarmSettingsClicked(boolean checked);

        void onAlarmSensibilityChanged(int progress);

        void onSilentAlarmClicked(boolean checked);

        void onPreAlarmClicked(boolean checked);

        void onInfoPreAlarmClicked();

        void onInfoAlarmSettingsClicked();

        void onInfoSilentAlarmClicked();

        void onDeactivateDoNotDisturbModeClicked();
    }

    void toggleAlarmOptions(int firmwareVersion, boolean isPlus, boolean isAlarmActive);

    void setILIClassicLayout();

    void setDoNotDisturbMode(boolean active);

    void disableSettings();

    void enableSettings();

    void setAlarmOptionsChecked(AlarmOptions option, boolean checked);

    void setAlarmSensibilityProgress(int progress);

    boolean isSilentAlarmChecked();

    boolean isPreAlarmChecked();
}

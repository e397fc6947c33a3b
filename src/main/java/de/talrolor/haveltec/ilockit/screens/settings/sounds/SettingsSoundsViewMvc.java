/*
 * Declares the sound settings screen. The listener receives three switch events carrying the new
 * on/off value, three info taps, and a request to leave do-not-disturb mode. The controller
 * presets each sound by SoundOptions, toggles do-not-disturb, locks or unlocks the settings, and
 * hides the warning-and-closing pair or the opening sound.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the sound settings screen.
 */
public interface SettingsSoundsViewMvc extends ObservableViewMvc<SettingsSoundsViewMvc.Listener> {

    interface Listener {
        void onWarningSoundClicked(boolean isWarningSoundOn);

        void onClosingSoundClicked(boolean isClosingSoundOn);

        void onOpeningSoundClicked(boolean isOpeningSoundOn);

        void onInfoWarningSoundClicked();

        void onInfoClosingSoundClicked();

        void onInfoOpeningSoundClicked();

        void onDeactivateDoNotDisturbModeClicked();
    }

    void setDoNotDisturbMode(boolean isDoNotDisturbMode);

    void setSoundOptions(SoundOptions soundOptions, boolean isActive);

    void disableSettings();

    void enableSettings();

    void hideWarningAndClosingSound();

    void hideOpeningSound();
}

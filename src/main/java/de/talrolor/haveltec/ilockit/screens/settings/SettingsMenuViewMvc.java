package de.talrolor.haveltec.ilockit.screens.settings;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the settings menu. Without a lock it shows only the way to set one up.
 */
public interface SettingsMenuViewMvc extends ObservableViewMvc<SettingsMenuViewMvc.Listener> {

    interface Listener {
        void onActionUp(SettingsMenuItem item);

        void onGoToILockItSetUpClicked();
    }

    void showNoILockItSetUpLayout();
}

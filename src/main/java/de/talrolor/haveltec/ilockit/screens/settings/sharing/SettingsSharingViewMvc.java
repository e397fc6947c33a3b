package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the share code screen. The listener also takes the results of creating and
 * disabling a code.
 */
public interface SettingsSharingViewMvc extends ObservableViewMvc<SettingsSharingViewMvc.Listener> {

    interface Listener {
        void onCreateCodeClicked();

        void onShareCodeClicked();

        void onChangeCodeClicked();

        void onDisableCodeClicked();

        void onPairNewDeviceClicked();

        void onInfoSharingCodeClicked();

        void onSharingCodeV2CreateSuccess(byte[] code);

        void onSharingCodeDisabledSuccess();

        void onSharingCodeV2CreateFailed();
    }

    void showProgress(String message);

    void hideProgress();

    void disableSettings();

    void enableSettings();

    void setSharingCode(String code);

    void toggleSharingOptions(boolean sharingEnabled);

    void setBtnParNewDeviceVisibility(int visibility);
}

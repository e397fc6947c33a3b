package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the firmware update dialog. Listeners receive the clicks on its buttons.
 */
public interface FirmwareUpdateViewMvc extends ObservableViewMvc<FirmwareUpdateViewMvc.Listener> {
    interface Listener {
        void onCloseClicked();

        void onDownloadFirmwareClicked();

        void onStartFirmwareUpdateClicked();

        void onRestartAppClicked();
    }

    void showLayout(FirmwareUpdateLayoutViews firmwareUpdateLayoutViews);

    /**
     * Details below the state's message, such as the changelog of a new firmware.
     */
    void setText(String text);

    void showDfuProcssLayout(DfuProcesses dfuProcesses);

    void setProgress(int percent);

    /**
     * Hides the progress shown while the lock's battery level and lock state are read.
     */
    void hideProgress();
}

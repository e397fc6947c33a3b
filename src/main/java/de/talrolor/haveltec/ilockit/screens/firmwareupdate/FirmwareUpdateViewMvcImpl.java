/*
 * Drives one dialog layout through both phases of a firmware update: showLayout sets the screen
 * for the checks, download and start, and showDfuProcssLayout sets it for the running update. Each
 * of the two methods sets the visibility of all nine widgets it holds, so the most recent call
 * alone decides what is shown, whatever came before. setProgress, setText and hideProgress change
 * only content or one widget, so their output is seen only if the last show call made those
 * widgets visible. Button taps change nothing on screen; they are forwarded to the listeners,
 * which must call a show method to move the dialog on.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * One layout for every state of the dialog: a message, details, the progress and the buttons that
 * the state offers.
 */
public class FirmwareUpdateViewMvcImpl extends BaseObservableViewMvc<FirmwareUpdateViewMvc.Listener> implements FirmwareUpdateViewMvc {

    /**
     * The status line; both show methods write their state message into it.
     */
    private final TextView tvState;
    private final TextView tvText;
    /**
     * The wait bar stands for phases without a percentage, while pbDfu and tvPercent together show
     * the write progress during PROGRESS_CHANGED only.
     */
    private final ProgressBar pbWait;
    private final ProgressBar pbDfu;
    private final TextView tvPercent;
    /**
     * Every button is shown only in the states that offer its action; each show method sets the
     * visibility of all four.
     */
    private final Button btnClose;
    private final Button btnDownload;
    private final Button btnStart;
    private final Button btnRestart;

    public FirmwareUpdateViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // The layout is inflated unattached, so the parent only provides layout parameters.
        setRootView(inflater.inflate(R.layout.dialog_fragment_firmware_update, parent, false));

        tvState = findViewById(R.id.dialog_fragment_firmware_update_state_tv);
        tvText = findViewById(R.id.dialog_fragment_firmware_update_text_tv);
        pbWait = findViewById(R.id.dialog_fragment_firmware_update_wait_pb);
        pbDfu = findViewById(R.id.dialog_fragment_firmware_update_dfu_pb);
        tvPercent = findViewById(R.id.dialog_fragment_firmware_update_percent_tv);
        btnClose = findViewById(R.id.dialog_fragment_firmware_update_close_btn);
        btnDownload = findViewById(R.id.dialog_fragment_firmware_update_download_btn);
        btnStart = findViewById(R.id.dialog_fragment_firmware_update_start_btn);
        btnRestart = findViewById(R.id.dialog_fragment_firmware_update_restart_btn);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps fan out to the listeners registered at the time of the tap; with none
                // registered the tap has no effect.
                for (Listener listener : getListeners()) {
                    listener.onCloseClicked();
                }
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onDownloadFirmwareClicked();
                }
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onStartFirmwareUpdateClicked();
                }
            }
        });
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRestartAppClicked();
                }
            }
        });
    }

    @Override
    public void showLayout(FirmwareUpdateLayoutViews firmwareUpdateLayoutViews) {
        // All flags start false, so each case below turns on only the parts its state offers.
        boolean download = false;
        boolean start = false;
        boolean waiting = false;
        int message;
        // Example: DOWNLOAD_ERROR_VIEW sets the download error message and download to true, so
        // after this switch only the download and close buttons are visible and no progress bar
        // shows.
        switch (firmwareUpdateLayoutViews) {
            case NO_INTERNET_VIEW:
                message = R.string.no_network_connection;
                break;
            case FIRMWARE_ALREADY_DOWNLOADED_VIEW:
                message = R.string.firmware_update_already_downloaded;
                start = true;
                break;
            case LOCK_NOT_PREPARED_VIEW:
                message = R.string.firmware_update_lock_not_prepared;
                break;
            case NO_CONNECTION_TO_I_LOCK_IT_VIEW:
                message = R.string.firmware_update_no_connection;
                break;
            case STARTING_DOWNLOAD_FIRMWARE_VIEW:
                message = R.string.firmware_update_downloading;
                waiting = true;
                break;
            case DOWNLOAD_ERROR_VIEW:
                message = R.string.firmware_update_download_error;
                download = true;
                break;
            case DOWNLOAD_SUCCESS_VIEW:
                message = R.string.firmware_update_download_success;
                start = true;
                break;
            case FIRMWARE_OUT_OF_DATE_VIEW:
                message = R.string.firmware_update_out_of_date;
                download = true;
                break;
            case BOOTLOADER_VIEW:
                message = R.string.firmware_update_bootloader;
                download = true;
                break;
            case FIRMWARE_UP_TO_DATE_VIEW:
                message = R.string.firmware_update_up_to_date;
                break;
            case START_FIRMWARE_UPDATE_VIEW:
                message = R.string.firmware_update_starting;
                waiting = true;
                break;
            case DFU_TARGET_NOT_FOUND_VIEW:
                message = R.string.firmware_update_target_not_found;
                break;
            // SOME_ERROR_VIEW has no case of its own and ends here, with the general error message
            // and only the close button.
            default:
                message = R.string.toast_some_error_occurred;
                break;
        }
        tvState.setText(message);
        // the details (changelog) belong to the out of date state only
        tvText.setVisibility(firmwareUpdateLayoutViews == FirmwareUpdateLayoutViews.FIRMWARE_OUT_OF_DATE_VIEW ? View.VISIBLE : View.GONE);
        // Only the two waiting states, STARTING_DOWNLOAD_FIRMWARE_VIEW and
        // START_FIRMWARE_UPDATE_VIEW, show the wait bar, and they are also the states that hide
        // the close button.
        pbWait.setVisibility(waiting ? View.VISIBLE : View.GONE);
        // The DFU bar and percent text belong to the running update, so every state before it
        // hides them.
        pbDfu.setVisibility(View.GONE);
        tvPercent.setVisibility(View.GONE);
        btnDownload.setVisibility(download ? View.VISIBLE : View.GONE);
        btnStart.setVisibility(start ? View.VISIBLE : View.GONE);
        // The restart button belongs to a completed update only and is never shown from this
        // method.
        btnRestart.setVisibility(View.GONE);
        // no way out while the firmware is written
        btnClose.setVisibility(waiting ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setText(String text) {
        tvText.setText(text);
    }

    @Override
    public void showDfuProcssLayout(DfuProcesses dfuProcesses) {
        // Each update step maps to its own message; STARTING has no case and reaches the default,
        // which shows the starting message.
        int message;
        switch (dfuProcesses) {
            case CONNECTING:
                message = R.string.dfu_connecting;
                break;
            case CONNECTED:
                message = R.string.dfu_connected;
                break;
            case STARTING_PART_ONE:
                message = R.string.dfu_starting_part_one;
                break;
            case STARTING_PART_TWO:
                message = R.string.dfu_starting_part_two;
                break;
            case STARTED:
                message = R.string.dfu_started;
                break;
            case ENABLING_DFU_MODE:
                message = R.string.dfu_enabling_dfu_mode;
                break;
            case PROGRESS_CHANGED:
                message = R.string.dfu_progress;
                break;
            case FIRMWARE_VALIDATING:
                message = R.string.dfu_validating;
                break;
            case DEVICE_DISCONNECTING:
                message = R.string.dfu_disconnecting;
                break;
            case DEVICE_DISCONNECTED:
                message = R.string.dfu_disconnected;
                break;
            case COMPLETED:
                message = R.string.dfu_completed;
                break;
            case ABORTED:
                message = R.string.dfu_aborted;
                break;
            case ERROR:
                message = R.string.dfu_error;
                break;
            default:
                message = R.string.dfu_starting;
                break;
        }
        // COMPLETED, ABORTED and ERROR end the update; in these three states neither progress bar
        // is shown.
        boolean finished = dfuProcesses == DfuProcesses.COMPLETED || dfuProcesses == DfuProcesses.ABORTED || dfuProcesses == DfuProcesses.ERROR;
        tvState.setText(message);
        tvText.setVisibility(View.GONE);
        btnDownload.setVisibility(View.GONE);
        btnStart.setVisibility(View.GONE);
        // Trace: CONNECTING shows the wait bar and no button at all, so the dialog cannot be
        // closed while it runs; PROGRESS_CHANGED hides the wait bar and shows the DFU bar and the
        // percent text; COMPLETED shows only the restart button.
        pbWait.setVisibility(finished || dfuProcesses == DfuProcesses.PROGRESS_CHANGED ? View.GONE : View.VISIBLE);
        pbDfu.setVisibility(dfuProcesses == DfuProcesses.PROGRESS_CHANGED ? View.VISIBLE : View.GONE);
        tvPercent.setVisibility(dfuProcesses == DfuProcesses.PROGRESS_CHANGED ? View.VISIBLE : View.GONE);
        // after a completed update the app starts anew; after a failed one the dialog can be closed
        btnRestart.setVisibility(dfuProcesses == DfuProcesses.COMPLETED ? View.VISIBLE : View.GONE);
        // Close reappears only after ABORTED or ERROR, so a running or completed update cannot be
        // dismissed with it.
        btnClose.setVisibility(dfuProcesses == DfuProcesses.ABORTED || dfuProcesses == DfuProcesses.ERROR ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgress(int percent) {
        // No visibility is changed here; a call outside PROGRESS_CHANGED updates the bar and text
        // while they are hidden.
        pbDfu.setProgress(percent);
        // The percent is formatted into the dfu_percent string resource, so that resource takes
        // one integer argument.
        tvPercent.setText(getContext().getString(R.string.dfu_percent, percent));
    }

    @Override
    public void hideProgress() {
        // Only the wait bar is hidden; the next show call sets its visibility again for the new
        // state.
        pbWait.setVisibility(View.GONE);
    }
}

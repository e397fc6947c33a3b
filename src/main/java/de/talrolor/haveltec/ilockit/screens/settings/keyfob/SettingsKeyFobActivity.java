/*
 * Shows and edits a paired key fob's automatic-mode options for the current lock, talking to it
 * over BLE through the LEDevice singleton and, for no-bond locks, through encrypted NoBondManager
 * requests. onCreate presets the view from the KeyFob held by StartApplication and requests
 * fob-plus info on plus locks. It then disables or hides controls depending on connection,
 * authentication, firmware and set-up state. Toggle handlers write one combined mode byte to the
 * fob, and the read/write and no-bond callbacks parse replies back into StartApplication's KeyFob,
 * which onStop saves to the database. Listeners are registered in onCreate and onRestart and
 * removed in onStop.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.screens.paring.PairNewDeviceDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateKeyFob;

/**
 * This activity provides the global settings for opening behavior (Automatic mode, manual mode)
 * for a key fob and in some individual settings to open and close or to set the opening intervall
 * of the automatic mode.
 *
 */
public class SettingsKeyFobActivity extends BaseActivity implements SettingsKeyFobViewMvc.Listener, LEDeviceState.ConnectionStateListener,
        LEDevice.Listener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsKeyFobActivity.class.getName();

    /**
     * Reference taken once in onCreate; its flags seed the three local booleans below and the
     * initial visibility of the reconnect controls.
     */
    private KeyFobSettings keyFobSettings;
    private SettingsKeyFobViewMvc keyFobViewMvc;
    /**
     * Local copies of the three switches. The opening and closing handlers combine them to pick
     * the byte they write, so each handler updates its own flag before building the byte.
     */
    private boolean isKeyFobAutoMode,
            isKeyFobAutoOpen,
            isKeyFobAutoClose;
    /**
     * firmwareVersion is the lock's firmware, and values below 20 hide the fob settings. spCheck
     * counts interval-spinner callbacks.
     */
    private int firmwareVersion, spCheck = 0;
    /**
     * Set by onFirmwareUpdateClicked on no-bond locks so that the asynchronous info reply in
     * onNotifyUserInputOutput also opens the update dialog; nothing in this class clears it again.
     */
    private boolean isOnFirmwareUpdateClicked = false;
    private LEDevice leDevice;

    /**
     * Only assigned for no-bond locks and null otherwise, which the null checks in onCreate,
     * onRestart and onStop rely on.
     */
    private NoBondManager noBondManager;

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        firmwareVersion = StartApplication.getLock().getFirmwareVersion();
        // read the stored key fob settings to preset the options
        keyFobSettings = StartApplication.getKeyFob().getKeyFobSettings();
        isKeyFobAutoMode = keyFobSettings.isKeyFobAutomode();
        isKeyFobAutoOpen = keyFobSettings.isKeyFobAutoOpen();
        isKeyFobAutoClose = keyFobSettings.isKeyFobAutoClose();

        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        // The manager is created only here, and the plus-info request below uses it only under the
        // same isNoBond condition.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        keyFobViewMvc = new SettingsKeyFobViewMvcImpl(LayoutInflater.from(this), null);

        // Prefers the user's nickname and falls back to the lock name when none is set.
        String lockName = ((StartApplication.getLock().getNickName()) == null) ? StartApplication.getLock().getName() :
                StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_key_fob), lockName);

        keyFobViewMvc.setAutomaticReconnectSpinnerAdapter(keyFobSettings.getKeyFobReconnectInterval());
        keyFobViewMvc.setKeyFobClassicOptions(KeyFobClassicOptions.AUTOMATIC_RECONNECT, isKeyFobAutoMode);
        keyFobViewMvc.setKeyFobClassicOptions(KeyFobClassicOptions.AUTOMATIC_OPENING, isKeyFobAutoOpen);
        keyFobViewMvc.setKeyFobClassicOptions(KeyFobClassicOptions.AUTOMATIC_CLOSING, isKeyFobAutoClose);

        keyFobViewMvc.registerListener(this);

        // Only plus locks fetch fob-plus info. The progress indicator stays visible until a reply
        // or a failure calls hideProgress; other locks hide it at once.
        if (StartApplication.getLock().isILockITPlus()) {
            if (StartApplication.getLock().isNoBond()) {
                // The no-bond header is the Base64-decoded auth id followed by one message-type
                // byte. The encrypted request goes to the user I/O characteristic, and the answer
                // arrives in onNotifyUserInputOutput.
                byte[] authId = android.util.Base64.decode(StartApplication.getLock().getAuthId(), android.util.Base64.DEFAULT);
                byte[] messageType = new byte[1];
                messageType[0] = 18;
                byte[] header = Utils.concat(authId, messageType);
                byte[] encrypted = noBondManager.request(header, Commands.REQUEST_KEY_FOB_PLUS_INFO);
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, encrypted);
            } else {
                // Bonded locks read the characteristic directly; the result arrives in onSuccess
                // through the KEY_FOB_PLUS_SERIE_FW branch.
                leDevice.read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW);
            }
        } else keyFobViewMvc.hideProgress();

        setContentView(keyFobViewMvc.getRootView());

        // Runs after setContentView because disableSettings anchors its snackbar to
        // R.id.container. Controls are disabled when a device exists but is not connected or, for
        // no-bond, not authenticated; with no device at all they remain enabled.
        if (StartApplication.getDevice() != null) {

            if(noBondManager != null && !noBondManager.isAuthenticated()){
                disableSettings();
            }

            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }

        // Show or hide settings depending on firmware version and key fob set-up state
        if (firmwareVersion < 20) {
            hide();
        } else if (!StartApplication.getKeyFob().isKeyFobSetUp()) {
            hide();
        }

        // Uses the stored settings read at creation rather than the local flag to decide whether
        // the reconnect controls start hidden.
        if (!keyFobSettings.isKeyFobAutomode()) {
            hideAutoMode();
        }
    }

    private void showKeyFobPlusSettings(int serial, byte keyFobVersion) {
        keyFobViewMvc.showKeyFobPlusSettings(serial, keyFobVersion);
    }

    private void hideAutoMode() {
        keyFobViewMvc.hideAutomticReconnect();
    }

    private void showAutoMode() {
        keyFobViewMvc.showAutomaticReconnect();
    }

    private void hide() {
        keyFobViewMvc.hide();
    }

    /**
     * Disable all settings for automatic mode and key fob plus settings
     */
    private void disableSettings() {
        keyFobViewMvc.disableSettings();
        SnackbarHelper.show((ConstraintLayout) findViewById(R.id.container), getString(R.string.snackbar_settings_not_connected_text), getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    private void showHSPlusSnackbarInfo() {
        SnackbarHelper.show((ConstraintLayout) findViewById(R.id.container),
                getString(R.string.snackbar_hs_plus_info),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent));
    }

    private void enableSettings() {
        keyFobViewMvc.enableSettings();
    }

    /**
     * Undoes onStop's unregistration when the user returns to this activity. onCreate performs the
     * first registration, and onRestart does not run after it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        keyFobViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.registerListener(SettingsKeyFobActivity.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists StartApplication's KeyFob, which onSuccess may have updated, every time the
        // activity stops, and before the listeners are removed.
        DbUpdateKeyFob dbUpdateKeyFob = new DbUpdateKeyFob();
        dbUpdateKeyFob.execute(StartApplication.getKeyFob());

        keyFobViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the settings menu explicitly and finishes, so this activity is not kept behind it.
        super.onBackPressed();
        Intent intent = new Intent(this, SettingsMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDisconnected(String message) {
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Bonded locks re-enable on connect. No-bond locks need authentication as well, which may
        // instead arrive later through onNotifyStatus.
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    @Override
    public void onAutomaticReconnectClicked(boolean isAutoClicked) {
        // Turning auto mode on writes 3 (auto mode, opening and closing off) and turning it off
        // writes 1, matching the codes onSuccess decodes for KEY_FOB_AUTO_MODE. The current
        // opening and closing flags are not carried into the byte written here.
        isKeyFobAutoMode = isAutoClicked;
        if (isAutoClicked) {
            showAutoMode();
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{3});
        } else {
            hideAutoMode();
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{1});
        }
    }

    @Override
    public void onAutomaticOpeningClicked(boolean isAutoClicked) {
        isKeyFobAutoOpen = isAutoClicked;

        // The single written byte encodes all three settings, as onSuccess decodes them: 3 means
        // auto only, 7 adds opening, 11 adds closing and 15 adds both. For example, turning
        // opening on while closing is already on writes 15. Auto mode is on in all four codes.
        if (isKeyFobAutoOpen && isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{15});
        } else if (!isKeyFobAutoOpen && isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{11});
        } else if (isKeyFobAutoOpen && !isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{7});
        } else {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{3});
        }
    }

    @Override
    public void onAutomaticClosingClicked(boolean isAutoClicked) {
        isKeyFobAutoClose = isAutoClicked;

        // Same four-way mapping as onAutomaticOpeningClicked, evaluated after the closing flag
        // changes. For example, closing off with opening on writes 7.
        if (isKeyFobAutoOpen && isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{15});
        } else if (!isKeyFobAutoOpen && isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{11});
        } else if (isKeyFobAutoOpen && !isKeyFobAutoClose) {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{7});
        } else {
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_AUTO_MODE, new byte[]{3});
        }
    }

    @Override
    public void onAutomaticReconnectIntervallChanged(int value) {
        // The counter is incremented before the test, so the first call already meets it. The
        // value is narrowed to one byte, so 300 would be sent as 44.
        spCheck++;
        if (spCheck >= 1)
            leDevice.write(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_RECONNECT_INTERVAL, new byte[]{(byte) value});
    }

    @Override
    public void onInfoAutomaticReconnectClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_key_fob_auto_mode_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onInfoAutomaticReconnectIntervallClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_key_fob_reconnect_interval_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPairNewKeyFobClicked() {
        // show pair new device dialog
        PairNewDeviceDialogFragment dialogFragment = new PairNewDeviceDialogFragment();
        ShowDialogHelper.showDialog(dialogFragment, this, "TAG_TEACH_NEW_DEVICE");
    }

    @Override
    public void onFirmwareUpdateClicked() {
        // No-bond locks send the same encrypted info request as onCreate and set the flag so the
        // reply handler opens the update dialog. Bonded locks read directly with a one-off
        // listener, so this activity's onSuccess is not involved.
        if (StartApplication.getLock().isNoBond()) {
            isOnFirmwareUpdateClicked = true;
            byte[] authId = android.util.Base64.decode(StartApplication.getLock().getAuthId(), android.util.Base64.DEFAULT);
            byte[] messageType = new byte[1];
            messageType[0] = 18;
            byte[] header = Utils.concat(authId, messageType);
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(header, Commands.REQUEST_KEY_FOB_PLUS_INFO));
        } else {
            leDevice.read(Constants.KEY_FOB_SERVICE, Constants.KEY_FOB_PLUS_SERIE_FW, new LEDevice.Listener() {
                @Override
                public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
                    // A zero first byte leads to the not-connected error toast; any other value is
                    // parsed as fob info.
                    if (readWriteEvent.data_byte() == 0) {
                        ToastHelper.makeToast(SettingsKeyFobActivity.this,
                                getString(R.string.toast_key_fob_plus_not_connected_error),
                                Toast.LENGTH_LONG,
                                R.layout.custom_toast_error,
                                R.id.custom_toast_container);
                    } else {
                        // This is a bonded payload, so getKeyFob reads its fields from index 0.
                        KeyFob keyFob = getKeyFob(readWriteEvent.data());
                        // open dialog fragment for update ilockit-plus
                        ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(true, keyFob.isKeyFobCH(), keyFob.getSerialNumber(), keyFob.getFirmwareVersion()), SettingsKeyFobActivity.this, "TAG_FIRMWARE_UPDATE");
                    }
                }

                @Override
                public void onFailed(ReadWriteListener.Status status) {
                    ToastHelper.makeToast(SettingsKeyFobActivity.this,
                            getString(R.string.toast_some_error_occurred),
                            Toast.LENGTH_LONG,
                            R.layout.custom_toast_error,
                            R.id.custom_toast_container);
                }
            });
        }
    }

    /**
     * Parses the serial, CH flag and firmware byte from a fob info payload. No-bond replies carry
     * a leading status byte (checked as data[0] in onNotifyUserInputOutput), so their fields start
     * at index 1; this needs at least 4 bytes bonded or 5 no-bond. The serial is little-endian:
     * bytes 34 12 F3 give 0x1234 = 4660 with CH set, while 34 12 01 give 0x011234 = 70196 with CH
     * clear.
     */
    private KeyFob getKeyFob(byte[] data){
        boolean isKeyFobCH = false;

        byte r1 = StartApplication.getLock().isNoBond()? data[1] : data[0];
        byte r2 = StartApplication.getLock().isNoBond()? data[2] : data[1];
        byte r3 = StartApplication.getLock().isNoBond()? data[3] : data[2];

        // Masking with 0xFF makes the bytes unsigned; otherwise values from 0x80 up would be
        // negative and would corrupt both the sum and the 0xF3 comparison.
        int lr1 = r1 & 0xFF;
        int lr2 = r2 & 0xFF;
        int lr3 = r3 & 0xFF;
        int serialNumber = 0;
        if (lr3 == 0xF3) {
            serialNumber = lr1 + (lr2 << 8);
            isKeyFobCH = true;
        } else {
            serialNumber = lr1 + (lr2 << 8) + (lr3 << 16);
            isKeyFobCH = false;
        }
        byte keyFobVersion = StartApplication.getLock().isNoBond()? data[4] : data[3];

        return new KeyFob(serialNumber, keyFobVersion, isKeyFobCH);
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        // For the auto-mode characteristic, each recognised byte records the lock id, the set-up
        // state and the three flags. 0 means not set up, 1 means set up with everything off, and
        // 3, 7, 11 and 15 mean the combinations written by the toggle handlers; any other value
        // changes nothing.
        if (readWriteEvent.charUuid() == Constants.KEY_FOB_AUTO_MODE) {
            // Store the automatic mode settings reported by the key fob
            switch (readWriteEvent.data_byte()) {
                // Only marks the fob as not set up; the stored mode flags keep their previous
                // values.
                case (byte) 0x00: {
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(false);
                    break;
                }
                case (byte) 0x01: {
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                }
                case (byte) 0x03: {
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                }
                case (byte) 0x07: {
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
                    break;
                }
                case (byte) 0x0B: {
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
                    break;
                }
                case (byte) 0x0F: {
                    StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
                    StartApplication.getKeyFob().setKeyFobSetUp(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
                    StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
                    break;
                }
            }

        } else if (readWriteEvent.charUuid() == Constants.KEY_FOB_RECONNECT_INTERVAL) {
            // Stores the interval reported by the fob; the spinner handler writes it as a single
            // byte.
            StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
            StartApplication.getKeyFob().getKeyFobSettings().setKeyFobReconnectInterval(readWriteEvent.data_int(true));
        } else if (readWriteEvent.charUuid() == Constants.KEY_FOB_PLUS_SERIE_FW) {
            // A zero first byte shows the info snackbar instead of the plus settings. Progress is
            // hidden on both paths.
            if (readWriteEvent.data_byte() == 0) {
                showHSPlusSnackbarInfo();
                keyFobViewMvc.hideProgress();
            } else {
                KeyFob keyFob = getKeyFob(readWriteEvent.data());
                keyFobViewMvc.hideProgress();

                showKeyFobPlusSettings(keyFob.getSerialNumber(), keyFob.getFirmwareVersion());
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Any failed read or write, including the plus-info read started in onCreate, ends the
        // progress indicator. NOT_CONNECTED gets its own message.
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(this, getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        }

        keyFobViewMvc.hideProgress();
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // Other statuses are ignored. Settings disabled for lack of authentication are re-enabled
        // once authentication succeeds.
        if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            enableSettings();
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumbers, byte[] bytes) {

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumbers, byte[] data) {
        // Reply to the REQUEST_KEY_FOB_PLUS_INFO sent from onCreate or onFirmwareUpdateClicked.
        // data[0] is a status byte: 1 means info follows from index 1, and 0 shows the info
        // snackbar; any other value leaves the progress indicator showing.
        if (commandNumbers == NoBondCommandNumbers.KEY_FOB_PLUS_INFORMATIONS) {
            if (data[0] == 1) {
                keyFobViewMvc.hideProgress();

                KeyFob keyFob = getKeyFob(data);
                showKeyFobPlusSettings(keyFob.getSerialNumber(), keyFob.getFirmwareVersion());
                // Plus settings are refreshed on every successful reply, but the update dialog
                // opens only after the user has asked for a firmware update.
                if (isOnFirmwareUpdateClicked) {
                    // open dialog fragment for update ilockit-plus
                    ShowDialogHelper.showDialog(FirmwareUpdateDialogFragment.newInstance(true, keyFob.isKeyFobCH(), keyFob.getSerialNumber(), keyFob.getFirmwareVersion()), this, "TAG_FIRMWARE_UPDATE");
                }
            } else if (data[0] == 0) {
                showHSPlusSnackbarInfo();
                keyFobViewMvc.hideProgress();
            }
        }
    }
}

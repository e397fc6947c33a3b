/*
 * Sharing settings screen for the current lock: it creates, changes, shares and disables a colour
 * share code, and opens the pair-new-device dialog. Writes go through LEDevice. Bonded locks
 * receive them directly on the SHARE_CODE or OTHERS characteristic, while no-bond locks receive
 * them wrapped by NoBondManager.response on USER_INPUT_OUTPUT. Results return through
 * onSuccess/onFailed for direct writes and through onNotifyStatus for no-bond writes. On success
 * the lock's share code is updated and saved with DbUpdateLock, and the marker "NULL" means no
 * active code, which decides which options the view offers. Controls are disabled while
 * disconnected or not authenticated, and listeners are registered in onCreate/onRestart and
 * removed in onStop.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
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
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.paring.PairNewDeviceDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.util.Locale;

public class SettingsSharingActivity extends BaseActivity implements
        SettingsSharingViewMvc.Listener,
        LEDeviceState.ConnectionStateListener,
        LEDevice.Listener, NoBondManager.Listener {

    /*
     * Static
     * */
    private static final String LOG_TAG = SettingsSharingActivity.class.getName();

    /*
     * Var
     * */
    private LEDevice leDevice;
    private NoBondManager noBondManager;
    private SharedPreferencesManager sharedPreferencesManager;
    private SettingsSharingViewMvc sharingViewMvc;
    /**
     * Set true only by a no-bond disable and cleared by create or change; onNotifyStatus reads it
     * to tell a disable write's success from a create's.
     */
    private boolean isShareCodeDeactivated = false;
    /**
     * The three bytes last sent by generateCode, cleared by a disable; a no-bond WRITE_SUCCESS
     * carries no data, so onNotifyStatus takes this as the new code.
     */
    private byte[] sendCode;
    /**
     * Read once in onCreate: below 15 the pair button is hidden, and below 20 generateCode refuses
     * to create a code.
     */
    private int firmwareVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        firmwareVersion = StartApplication.getLock().getFirmwareVersion();

        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        if (StartApplication.getLock().isNoBond()) {
            // noBondManager stays null for bonded locks; every use is either null-checked or
            // reached only on an isNoBond() path.
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        sharingViewMvc = new SettingsSharingViewMvcImpl(LayoutInflater.from(this), null);

        String lockName = (StartApplication.getLock().getNickName() == null) ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_sharing),lockName);

        sharingViewMvc.registerListener(this);
        setContentView(sharingViewMvc.getRootView());

        // For example, firmware 14 hides the pair button; 15 and higher leave it as laid out.
        if (firmwareVersion < 15) {
            sharingViewMvc.setBtnParNewDeviceVisibility(View.GONE);
        }

        try {
            // A stored code containing "NULL" turns the options off and leaves the code text
            // unset; a null code throws here and is caught below, which also turns the options
            // off.
            toggleSharingOptions(!StartApplication.getLock().getShareCode().contains("NULL"));
            if (!StartApplication.getLock().getShareCode().contains("NULL")) {
                setCode(null);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            toggleSharingOptions(false);
        }

        // Both checks can be true, so disableSettings, and with it the snackbar, may run twice.
        if (StartApplication.getDevice() != null) {
            if (noBondManager != null) {
                if (!noBondManager.isAuthenticated()) {
                    disableSettings();
                }
            }
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }
    }

    private void toggleSharingOptions(boolean enable) {
        Log.d(LOG_TAG, "toggleSharingOptions: " + enable);
        sharingViewMvc.toggleSharingOptions(enable);
    }

    private void disableSettings() {
        // Besides disabling the view's controls, this shows a red not-connected snackbar in
        // R.id.container.
        sharingViewMvc.disableSettings();

        SnackbarHelper.show(findViewById(R.id.container),
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        sharingViewMvc.enableSettings();
    }

    private void shareCode() {
        String myCode = StartApplication.getLock().getShareCode();

        // Each '0', '1' or '2' becomes a colour word in German or English, and any other character
        // is skipped. For example, "012" gives " GREEN  BLUE  RED " outside a German locale.
        String code = "";
        for (int n = 0; n < myCode.length(); n++) {
            if (myCode.charAt(n) == '0') {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    code += " GRÜN ";
                } else {
                    code += " GREEN ";
                }
            } else if (myCode.charAt(n) == '1') {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    code += " BLAU ";
                } else {
                    code += " BLUE ";
                }
            } else if (myCode.charAt(n) == '2') {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    code += " ROT ";
                } else {
                    code += " RED ";
                }
            }
        }

        LatLng gps = sharedPreferencesManager.loadGPS();

        // Appends the last stored GPS position as a maps URL with the coordinates as the start
        // address.
        String map = "http://maps.google.com/maps?saddr=" + gps.latitude + "," + gps.longitude;

        String shareBody = getResources().getString(R.string.settings_share_code)
                + code + "\n" + map;

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.settings_share)));
    }

    private void generateCode() {
        byte[] colorBytes = new byte[6];
        // Six random digits are drawn with getRandomNumberInRange(0, 2), and each pair is
        // concatenated as decimal text and parsed into one byte. For example, digits 2 and 1 give
        // "21" and the byte 21, so each sent byte holds two digits.
        for (int n = 0; n < 6; n++) {
            colorBytes[n] = Integer.valueOf(Utils.getRandomNumberInRange(0, 2)).byteValue();
        }
        byte num = Byte.parseByte("" + colorBytes[0] + colorBytes[1]);
        byte num2 = Byte.parseByte("" + colorBytes[2] + colorBytes[3]);
        byte num3 = Byte.parseByte("" + colorBytes[4] + colorBytes[5]);
        Log.d("CODE_COLOR", "color code generated");
        Log.d("COLOR", "color bytes packed");

            // On firmware below 20 nothing is written, and the progress shown by a change is
            // hidden here.
            if (firmwareVersion >= 20) {
                Log.d("CODE", "generateCode");
                sendCode = new byte[]{num, num2 , num3};

                if (StartApplication.getLock().isNoBond()) {
                    // No-bond locks get the code wrapped by noBondManager.response, keyed by the
                    // decoded auth id with one byte appended. Bonded locks get the raw three bytes
                    // on SHARE_CODE.
                    leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_SHARE_CODE, sendCode));
                } else {
                    leDevice.write(Constants.SERVICE, Constants.SHARE_CODE, sendCode);
                }

            } else {
                sharingViewMvc.hideProgress();
                ToastHelper.makeToast(SettingsSharingActivity.this, getString(R.string.firmware_need_download), Toast.LENGTH_LONG, R.layout.custom_toast_warning, R.id.custom_toast_container);
            }

        Log.d("RANDOM NUM", "generateCode");
    }

    public void setCode(byte[] bleCode) {
        // With null, the stored code is only redisplayed; otherwise it is formatted by
        // Utils.formatByteCode and stored on the lock first.
        if (bleCode != null) {
            StartApplication.getLock().setShareCode(Utils.formatByteCode(bleCode));
        }
        sharingViewMvc.setSharingCode(StartApplication.getLock().getShareCode());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-registers everything onStop removed; onCreate does the first registration, so each
        // stop/restart pair leaves exactly one registration.
        sharingViewMvc.registerListener(this);

        if (leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if (noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        sharingViewMvc.unregisterListener(this);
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
        super.onBackPressed();

        startActivity(new Intent(SettingsSharingActivity.this, SettingsMenuActivity.class));
        finish();
    }

    @Override
    public void onDisconnected(String deviceTag) {
        disableSettings();
    }

    @Override
    public void onConnected() {
        // Bonded locks are re-enabled on connect. No-bond locks are re-enabled here only if
        // already authenticated; otherwise this waits for AUTHENTICATION_SUCCESSFUL in
        // onNotifyStatus.
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else if (noBondManager.isAuthenticated()) {
            enableSettings();
        }
    }

    @Override
    public void onCreateCodeClicked() {
        // Clearing the flag makes a following no-bond WRITE_SUCCESS count as a created code, not a
        // disable.
        isShareCodeDeactivated = false;
        generateCode();
    }

    @Override
    public void onShareCodeClicked() {
        shareCode();
    }

    @Override
    public void onChangeCodeClicked() {
        // Only a change shows progress. It is hidden on success, failure, timeout or old firmware.
        sharingViewMvc.showProgress(getString(R.string.settings_sharing_generating));
        isShareCodeDeactivated = false;
        generateCode();
    }

    @Override
    public void onDisableCodeClicked() {
        if(StartApplication.getLock().isNoBond()) {
            // No-bond disable sends three 0xFF bytes through the same wrapped share-code command
            // and relies on the flag for confirmation. The bonded path writes 3 to OTHERS, which
            // onSuccess recognises by its echoed data byte.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_SHARE_CODE, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
            isShareCodeDeactivated = true;
        } else {
            leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{3});
        }
        // The code is set to "" at once, before any confirmation; "NULL" is stored only on
        // confirmed success. Clearing sendCode keeps a later WRITE_SUCCESS from being taken as a
        // created code.
        StartApplication.getLock().setShareCode("");
        sendCode = null;
    }

    @Override
    public void onPairNewDeviceClicked() {
        PairNewDeviceDialogFragment dialogFragment = new PairNewDeviceDialogFragment();
        ShowDialogHelper.showDialog(dialogFragment, SettingsSharingActivity.this, "TAG_TEACH_NEW_DEVICE");
    }

    @Override
    public void onInfoSharingCodeClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsSharingActivity.this);
        builder.setMessage(getString(R.string.settings_sharing_help));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

@Override
public void onSharingCodeV2CreateSuccess(byte[] code) {
  // Hides progress, shows the sharing options and stores and displays the new code through
  // setCode.
  sharingViewMvc.hideProgress();
  sharingViewMvc.toggleSharingOptions(true);
  setCode(code);
  ToastHelper.makeToast(SettingsSharingActivity.this,
                  getString(R.string.toast_code_generated),
          Toast.LENGTH_LONG,
          R.layout.custom_toast_save,
          R.id.custom_toast_container);
}

@Override
public void onSharingCodeDisabledSuccess() {
  ToastHelper.makeToast(SettingsSharingActivity.this,
                  getString(R.string.toast_code_deactivatet),
          Toast.LENGTH_LONG,
          R.layout.custom_toast_info,
          R.id.custom_toast_container);
  sharingViewMvc.toggleSharingOptions(false);
}

    @Override
    public void onSharingCodeV2CreateFailed() {
        ToastHelper.makeToast(SettingsSharingActivity.this,
                getString(R.string.toast_some_error_occurred),
                Toast.LENGTH_LONG,
                R.layout.custom_toast_error,
                R.id.custom_toast_container);
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
        // The written SHARE_CODE value echoed in the event is taken as the new code, and the
        // updated lock is persisted by DbUpdateLock.
        if (e.charUuid() == Constants.SHARE_CODE) {
            byte[] code = e.data();
            onSharingCodeV2CreateSuccess(code);
            StartApplication.getLock().setShareCode(Utils.formatByteCode(code));
            new DbUpdateLock().execute(StartApplication.getLock());
        } else if (e.charUuid() == Constants.OTHERS && e.data_byte() == 0x03) {
            // A confirmed disable marks the code "NULL", which later makes onCreate and timeout
            // handling turn the sharing options off.
            onSharingCodeDisabledSuccess();
            StartApplication.getLock().setShareCode("NULL");
            new DbUpdateLock().execute(StartApplication.getLock());
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Progress is hidden on every failure; only NOT_CONNECTED gets its own message, and all
        // other statuses report a generic error.
        sharingViewMvc.hideProgress();
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(SettingsSharingActivity.this,
                    getString(R.string.snackbar_settings_not_connected_text),
                    Toast.LENGTH_LONG,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);

        } else {
            onSharingCodeV2CreateFailed();
        }

    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        if (status == NoBondStatus.WRITE_SUCCESS) {
            // After a create, sendCode is set and the flag is false; after a no-bond disable,
            // sendCode is null and the flag is true. So each write success runs only the branch
            // for its own command.
            if (sendCode != null) {
                onSharingCodeV2CreateSuccess(sendCode);
                StartApplication.getLock().setShareCode(Utils.formatByteCode(sendCode));
                new DbUpdateLock().execute(StartApplication.getLock());
            }
            if (isShareCodeDeactivated) {
                onSharingCodeDisabledSuccess();
                StartApplication.getLock().setShareCode("NULL");
                new DbUpdateLock().execute(StartApplication.getLock());
            }
        } else if (status == NoBondStatus.ERROR_TIMEOUT) {
            sharingViewMvc.hideProgress();
            ToastHelper.makeToast(SettingsSharingActivity.this,
                    getString(R.string.toast_error_time_out),
                    Toast.LENGTH_SHORT,
                    R.layout.custom_toast_error,
                    R.id.custom_toast_container);
            try {
                // The options are restored from the stored code, as in onCreate. After a timed-out
                // disable the stored code is the "" set by onDisableCodeClicked, which has no
                // "NULL", so the options stay on and an empty code is shown.
                toggleSharingOptions(!StartApplication.getLock().getShareCode().contains("NULL"));
                if (!StartApplication.getLock().getShareCode().contains("NULL")) {
                    setCode(null);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                toggleSharingOptions(false);
            }
        } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            // This is the re-enable path for no-bond locks that connected before authenticating.
            enableSettings();
        }
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers response, byte[] data) {

    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers response, byte[] data) {

    }
}

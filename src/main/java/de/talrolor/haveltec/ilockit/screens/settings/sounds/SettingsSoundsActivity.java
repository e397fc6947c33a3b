/*
 * Shows and changes a lock's three sound options (warning, closing and opening) and keeps the
 * lock, the local settings and, for GPS locks, the server in step. onCreate loads the stored
 * settings into three flags and registers with the BLE device, the connection state and, for
 * no-bond locks, the no-bond manager. Each toggle updates one flag, packs all three flags into a
 * single mode byte with getSoundmode and writes it, either straight to the sound characteristic or
 * wrapped by the no-bond manager. Confirmations arrive in onSuccess (bonded) or onNotifyStatus
 * (no-bond) and are copied into the shared SoundSettings and Lock, which onStop saves to the
 * database.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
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
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SoundSettings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsSounds;

import java.util.HashMap;
import java.util.Map;

public class SettingsSoundsActivity extends BaseActivity implements SettingsSoundsViewMvc.Listener, LEDevice.Listener , LEDeviceState.ConnectionStateListener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsSoundsActivity.class.getName();

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Desired state of each sound; set from SoundSettings in setUI and changed by the toggle
     * callbacks, so getSoundmode always reflects the latest user choice, even for options hidden
     * by old firmware.
     */
    private boolean isWarningSoundOn, isClosingSoundOn, isOpeningSoundOn;

    /**
     * Captured once in onCreate and read only by setUI; the confirmation handlers fetch
     * SoundSettings again from StartApplication and update it.
     */
    private SoundSettings soundSettings;

    /**
     * Decides which switches exist: below 12 only opening may show, below 15 opening is hidden, so
     * 15 and up shows all three.
     */
    private int firmwareVersion;

    private SettingsSoundsViewMvc soundsViewMvc;

    private LEDevice leDevice;

    /**
     * Stays null for bonded locks; every use is behind an isNoBond check or a null check.
     */
    private NoBondManager noBondManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Singletons and shared application state are read before the view is built, because setUI
        // needs soundSettings and firmwareVersion.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        soundSettings = StartApplication.getSettings().getSoundSettings();
        firmwareVersion = StartApplication.getLock().getFirmwareVersion();
        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }
        soundsViewMvc = new SettingsSoundsViewMvcImpl(LayoutInflater.from(this), null);

        String subtitle;
        if (StartApplication.getLock().getNickName() == null) {
            subtitle = StartApplication.getLock().getName();
        } else {
            subtitle = StartApplication.getLock().getNickName();
        }
        setToolbarText(getString(R.string.settings_sounds), subtitle);
        // Switch states are applied before this activity registers as the view's listener, so the
        // initial values are set before any toggle reaches the write handlers.
        setUI();
        soundsViewMvc.registerListener(this);
        setContentView(soundsViewMvc.getRootView());
        // With no device object the settings stay enabled; with a device they are disabled if a
        // no-bond lock is not yet authenticated or the device is not CONNECTED. disableSettings
        // may run twice here, showing the snackbar each time.
        if (StartApplication.getDevice() != null) {
            if (noBondManager != null) {
                if (!noBondManager.isAuthenticated()) {
                    disableSettings();
                }
            }
            if (!(StartApplication.getDevice().is(BleDeviceState.CONNECTED))) {
                disableSettings();
            }
        }
        if (StartApplication.getLock().isDoNotDisturbModeActivated()) {
            soundsViewMvc.setDoNotDisturbMode(true);
        }
    }

    /**
     * Copies stored flags into the fields and shows only the switches the firmware supports. Also
     * called after a no-bond timeout or DND error to roll the switches back to the last confirmed
     * state, since SoundSettings is only changed on success.
     */
    private void setUI() {
        isWarningSoundOn = soundSettings.isWarningSound();
        isClosingSoundOn = soundSettings.isLockingSound();
        if (firmwareVersion < 12) {
            soundsViewMvc.hideWarningAndClosingSound();
        } else {
            soundsViewMvc.setSoundOptions(SoundOptions.WARNING, isWarningSoundOn);
            soundsViewMvc.setSoundOptions(SoundOptions.CLOSING, isClosingSoundOn);
        }

        isOpeningSoundOn = soundSettings.isUnlockingSound();
        if (firmwareVersion < 15) {
            soundsViewMvc.hideOpeningSound();
        } else {
            soundsViewMvc.setSoundOptions(SoundOptions.OPENING, isOpeningSoundOn);
        }
    }

    /**
     * Greys out the switches and shows a red snackbar telling the user the lock is not connected.
     */
    private void disableSettings() {
        soundsViewMvc.disableSettings();
        SnackbarHelper.show((ConstraintLayout) findViewById(R.id.container),
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        soundsViewMvc.enableSettings();
    }

    /**
     * Shown when the closing sound is turned off; the write still goes ahead right after.
     */
    private void showLockingSoundAlert() {
        ShowDialogHelper.showDialog(
                AlertDialogFragment.newInstance(getString(R.string.alert_dialog_lockable_sound_title),
                        getString(R.string.alert_dialog_lockable_sound), getString(R.string.sb_ok),
                        null, null, "LOCKING_SOUND_INFO", null), this, "TAG_LOCKING_SOUND_INFO");
    }

    /**
     * Packs the three flags into one mode byte; each of the eight combinations maps to a distinct
     * value. Example: closing on, opening off, warning on gives 0x00; all off gives 0x03; all on
     * gives 0x06; closing off with opening and warning on falls through to 0x07. The switches in
     * onSuccess and onNotifyStatus decode the same table, so the two must be changed together.
     */
    private byte[] getSoundmode() {
        if (isClosingSoundOn && !isOpeningSoundOn && isWarningSoundOn) {
            return new byte[]{0x00};
        } else if (!isClosingSoundOn && !isOpeningSoundOn && isWarningSoundOn) {
            return new byte[]{0x01};
        } else if (isClosingSoundOn && !isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x02};
        } else if (!isClosingSoundOn && !isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x03};
        }
        // From here opening is on in every remaining case except closing and warning both on with
        // opening off, which cannot reach this point.
        if (!isClosingSoundOn && isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x04};
        } else if (isClosingSoundOn && isOpeningSoundOn && !isWarningSoundOn) {
            return new byte[]{0x05};
        } else if (isClosingSoundOn && isOpeningSoundOn && isWarningSoundOn) {
            return new byte[]{0x06};
        } else {
            return new byte[]{0x07};
        }
    }

    /**
     * Restores the registrations that onStop removes, so callbacks only reach this activity while
     * it is visible.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        soundsViewMvc.registerListener(this);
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
        // Persists whatever the confirmation handlers wrote into the shared settings before
        // detaching the listeners.
        super.onStop();
        DbUpdateSettingsSounds dbUpdateSettingsSounds = new DbUpdateSettingsSounds();
        dbUpdateSettingsSounds.execute(StartApplication.getSettings());
        soundsViewMvc.unregisterListener(this);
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
        // Navigates explicitly back to the settings menu and finishes this screen instead of
        // relying on the back stack alone.
        super.onBackPressed();
        Intent intent = new Intent(this, SettingsMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDisconnected(String message) {
        disableSettings();
    }

    /**
     * Bonded locks re-enable at once; no-bond locks re-enable only if already authenticated,
     * otherwise onNotifyStatus enables them on AUTHENTICATION_SUCCESSFUL.
     */
    @Override
    public void onConnected() {
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else if (noBondManager.isAuthenticated()) {
            enableSettings();
        }
    }

    //SettingsSoundsViewMvc.Listener
    @Override
    public void onWarningSoundClicked(boolean isWarningSoundOn) {
        // The field is updated first so getSoundmode encodes the new choice together with the
        // other two current flags.
        this.isWarningSoundOn = isWarningSoundOn;
        if (StartApplication.getLock().isNoBond()) {
            // No-bond locks get the mode byte wrapped by noBondManager.response, keyed with the
            // Base64-decoded auth id followed by one extra byte, and written to the auth service's
            // user input/output characteristic; bonded locks get the raw byte on the sound
            // characteristic.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                            new byte[]{18}), Commands.RESPONSE_SOUND_SETTINGS, getSoundmode()));
        } else {
            leDevice.write(Constants.SERVICE, Constants.TON, getSoundmode());
        }
    }

    @Override
    public void onClosingSoundClicked(boolean isClosingSoundOn) {
        this.isClosingSoundOn = isClosingSoundOn;
        // Only switching the closing sound off raises the info alert; switching it on writes
        // silently.
        if (!isClosingSoundOn) {
            showLockingSoundAlert();
        }
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                            new byte[]{18}), Commands.RESPONSE_SOUND_SETTINGS, getSoundmode()));
        } else {
            leDevice.write(Constants.SERVICE, Constants.TON, getSoundmode());
        }
    }

    @Override
    public void onOpeningSoundClicked(boolean isOpeningSoundOn) {
        this.isOpeningSoundOn = isOpeningSoundOn;
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                            new byte[]{18}), Commands.RESPONSE_SOUND_SETTINGS, getSoundmode()));
        } else {
            leDevice.write(Constants.SERVICE, Constants.TON, getSoundmode());
        }
    }

    /**
     * The three info handlers each show a plain message dialog with the matching help text and no
     * buttons.
     */
    @Override
    public void onInfoWarningSoundClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_warning_sound_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onInfoClosingSoundClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_locking_sound_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onInfoOpeningSoundClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_unlocking_sound_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDeactivateDoNotDisturbModeClicked() {
        // No-bond locks keep the DND banner until a WRITE_SUCCESS status clears it; bonded locks
        // clear it in the view immediately and then ask the device to deactivate.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager.deactivateDoNotDisturbMode();
        } else {
            soundsViewMvc.setDoNotDisturbMode(false);
            leDevice.deactivateDoNotDisturbMode();
        }
    }
    //end

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
        // The saved toast is skipped when the event reports the USER_INPUT_OUTPUT characteristic
        // used by no-bond writes, whose result is reported through onNotifyStatus.
        if (readWriteEvent.charUuid() != Constants.USER_INPUT_OUTPUT) {
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save,
                    R.id.custom_toast_container);
        }
        // Only sound-characteristic events update state; the byte the lock reports is decoded with
        // the same table as getSoundmode and written into the shared SoundSettings and Lock.
        if (readWriteEvent.charUuid() == Constants.TON) {
            SoundSettings soundSettings = StartApplication.getSettings().getSoundSettings();
            Lock lock = StartApplication.getLock();
            switch (readWriteEvent.data_byte()) {
                case 0x00:
                    lock.setDoNotDisturbModeActivated(false);
                    // The whole integer value of the event is stored as the mode, while the
                    // booleans come from the decoded case.
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x01:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x02:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                // Mode 0x03 (everything off) changes nothing while DND is active and is the only
                // case that leaves the DND flag as it is; every other mode clears DND.
                case 0x03:
                    if (!lock.isDoNotDisturbModeActivated()) {
                        soundSettings.setSoundmode(readWriteEvent.data_int(true));
                        soundSettings.setWarningSound(false);
                        soundSettings.setLockingSound(false);
                        soundSettings.setUnlockingSound(false);
                    }
                    break;
                case 0x04:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x05:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x06:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x07:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(readWriteEvent.data_int(true));
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Lost connection gets its own message; every other failure status shows a generic error
        // toast.
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(this, getString(R.string.snackbar_settings_not_connected_text),
                    Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred),
                    Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }

    // NoBondManager.Listener
    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // A no-bond write succeeded, but no mode byte is echoed back, so the local flags are
        // re-encoded with getSoundmode and decoded with the same table as onSuccess.
        if (status == NoBondStatus.WRITE_SUCCESS) {
            soundsViewMvc.setDoNotDisturbMode(false);
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save,
                    R.id.custom_toast_container);
            Lock lock = StartApplication.getLock();
            SoundSettings soundSettings = StartApplication.getSettings().getSoundSettings();
            // Example: warning and opening on, closing off encodes to 0x07, so this switch stores
            // mode 0x07 with warning and unlocking true and locking false, and clears DND.
            switch (getSoundmode()[0]) {
                case 0x00:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x00);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x01:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x01);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x02:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x02);
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(false);
                    break;
                case 0x03:
                    if (!lock.isDoNotDisturbModeActivated()) {
                        soundSettings.setSoundmode(0x03);
                        soundSettings.setWarningSound(false);
                        soundSettings.setLockingSound(false);
                        soundSettings.setUnlockingSound(false);
                    }
                    break;
                case 0x04:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x04);
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x05:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x05);
                    soundSettings.setWarningSound(false);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x06:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x06);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(true);
                    soundSettings.setUnlockingSound(true);
                    break;
                case 0x07:
                    lock.setDoNotDisturbModeActivated(false);
                    soundSettings.setSoundmode(0x07);
                    soundSettings.setWarningSound(true);
                    soundSettings.setLockingSound(false);
                    soundSettings.setUnlockingSound(true);
                    break;
            }
            // Only GPS locks sync the new mode to the server; others keep it locally until onStop
            // saves it.
            if (lock.isGPS()) {
                uploadSoundSettings(lock, StartApplication.getCurrentUser());
            }
        } else if (status == NoBondStatus.ERROR_DND_IS_ACTIVE) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_dnd_is_active), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
            soundsViewMvc.setDoNotDisturbMode(true);
            setUI();
            leDevice.updateLock(true);
        } else if (status == NoBondStatus.ERROR_TIMEOUT) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
            setUI();
        } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            enableSettings();
        }
    }

    /*
     * Updating the changes in warning sound, locking sound and unlocking sound on the server.
     */
    private void uploadSoundSettings(final Lock lock, final User user) {
        final UseCaseSync useCaseSync = new UseCaseSync();
        final Map<String, Object> attributes = new HashMap<>();
        // The byte is boxed as a Byte in the map, so the request carries the same 0x00 to 0x07
        // value used over BLE.
        attributes.put("sound", getSoundmode()[0]);
        //Handle callback
        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onSettingsSynchronized() {
            }

            @Override
            public void onNickNameSynchronized() {
            }

            @Override
            public void onColorCodeSynchronized() {
            }

            // Errors that are not AuthFailureError are dropped without retry or message. For auth
            // failures, attempts 1 and 2 fetch a new session from the stored TOKEN and repeat
            // putSettings with the same lock, user and attributes; from attempt 3 on nothing more
            // happens.
            @Override
            public void onError(VolleyError error, int attempts) {
                /*Check if the error is AuthFailureError type (token expiration),
                check if this happened less than third time, fetch new token and retry.*/
                if (error instanceof AuthFailureError) {
                    if (attempts <= 2) {
                        Session session = new Session();
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                        // The retry runs only when the new session arrives, so putSettings is
                        // repeated after the token refresh and not in parallel with it.
                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                useCaseSync.putSettings(lock, user, attributes);
                            }
                        });
                    }
                }
            }
        });
        // The listener is registered before this call so that an error raised by the first request
        // already reaches the retry logic.
        useCaseSync.putSettings(lock, user, attributes);
    }

    /**
     * General and user input/output notifications are not needed on this screen; results arrive
     * through onNotifyStatus.
     */
    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {

    }
    // NoBondManager.Listener end
}

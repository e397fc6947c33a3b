/*
 * Runs the anti-theft alarm settings screen for the current lock: it copies the stored alarm
 * settings into the view, and turns each user change into a write to the Bluetooth device. Locks
 * flagged no-bond get the alarm mode and config bytes wrapped by noBondManager.response and
 * written to the auth service's user input/output characteristic; other locks get single bytes on
 * the alarm or alarm-config characteristic. Confirmations return through onSuccess (decoding the
 * written byte) or onNotifyStatus (re-deriving bytes from the fields), which update the shared
 * AlarmSettings; GPS locks also upload them. Listeners are registered in onCreate and onRestart
 * and dropped in onStop, which also saves the settings to the database.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to the view for user input, to the device for connection changes and write results, and
 * to the no-bond manager for command status, all on this one activity instance.
 */
public class SettingsAlarmActivity extends BaseActivity implements SettingsAlarmViewMvc.Listener, LEDeviceState.ConnectionStateListener, LEDevice.Listener, NoBondManager.Listener {
    private static final String LOG_TAG = SettingsAlarmActivity.class.getName();
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Incremented on every sensitivity change before it is tested, so the test in
     * onAlarmSensibilityChanged passes from the first call on.
     */
    private int check = 0;
    /**
     * Sentinel argument for getAlarmSettingsmode meaning "keep the current sensitivity level"
     * rather than take a new slider position.
     */
    private int keepAlarmSensibility = 99;
    private LEDevice leDevice;
    private NoBondManager noBondManager;

    private SettingsAlarmViewMvc alarmViewMvc;
    private boolean alarmActive;
    /**
     * Sensitivity level 1 to 4 as stored; the slider shows it offset by one, so level 3 is slider
     * position 2.
     */
    private int alarmSensibility;
    private boolean preAlarm;
    private boolean silentAlarm;
    private int firmwareVersion;
    /**
     * Reference taken once in onCreate; setUI reads from it, so a later setUI restores the view
     * from whatever this object holds at that time.
     */
    private AlarmSettings alarmSettings;

    /**
     * Listeners must be registered before any write can happen, because write results and
     * connection changes only arrive through them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        alarmSettings = StartApplication.getSettings().getAlarmSettings();

        firmwareVersion = StartApplication.getLock().getFirmwareVersion();

        leDevice = LEDeviceImpl.getInstance();
        leDevice.registerListener(this);
        leDevice.getLEDeviceState().registerConnectionStateListener(this);

        // noBondManager stays null for bonded locks, so every later use of it is guarded by the
        // same isNoBond check.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        alarmViewMvc = new SettingsAlarmViewMvcImpl(LayoutInflater.from(this), null);

        // The toolbar subtitle prefers the nickname and falls back to the lock name when no
        // nickname is set.
        String subtitle;
        if(StartApplication.getLock().getNickName() == null){
            subtitle = StartApplication.getLock().getName();
        } else {
            subtitle = StartApplication.getLock().getNickName();
        }
        setToolbarText(getString(R.string.settings_anti_theft_system),subtitle);
        setUI();
        alarmViewMvc.registerListener(this);
        setContentView(alarmViewMvc.getRootView());
        // Settings start disabled if the device is not connected, or for no-bond locks not yet
        // authenticated; when no device is set, neither check runs and the view stays enabled.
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
        // Only switches the do-not-disturb notice on; it is switched off later by a successful
        // no-bond write or the deactivate button.
        if(StartApplication.getLock().isDoNotDisturbModeActivated()){
            alarmViewMvc.setDoNotDisturbMode(true);
        }

    }

    /**
     * Copies the stored values into both the view and the fields that later writes read, so
     * calling it again after a failed write reverts the fields to the last saved state.
     */
    private void setUI() {

        alarmActive = alarmSettings.isAlarm();
        alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.ALARM_SETTINGS, alarmActive);
        toggleAlarmOptions(alarmActive);

        alarmSensibility = alarmSettings.getAlarmSensibility();
        // Converts the stored level 1 to 4 into slider position 0 to 3.
        alarmViewMvc.setAlarmSensibilityProgress(alarmSensibility - 1);

        silentAlarm = alarmSettings.isSilentAlarm();
        alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.SILENT_ALARM, silentAlarm);

        // Locks that are not the plus model get the classic layout; the pre-alarm checkbox is
        // still set below either way.
        if(!StartApplication.getLock().isILockITPlus()){
            alarmViewMvc.setILIClassicLayout();
        }
        preAlarm = alarmSettings.isPreAlarm();
        alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.PRE_ALARM, preAlarm);
    }

    /**
     * The view decides which options to show from the firmware version, the plus flag and whether
     * the alarm is on.
     */
    private void toggleAlarmOptions(boolean active) {
        alarmViewMvc.toggleAlarmOptions(firmwareVersion, StartApplication.getLock().isILockITPlus(), active);
    }

    /**
     * Besides greying out the controls, shows a snackbar in the layout's container explaining that
     * the lock is not connected.
     */
    private void disableSettings() {
        alarmViewMvc.disableSettings();
        SnackbarHelper.show((ConstraintLayout) findViewById(R.id.container),getString(R.string.snackbar_settings_not_connected_text),getString(R.string.snackbar_hide), getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        alarmViewMvc.enableSettings();
    }

    // Bit 0: silent alarm, bits 1-4: sensitivity level 1-4, bit 5: pre-alarm
    private byte getAlarmSettingsmode(int alarmSensibility) {
        // Any argument other than the sentinel is a slider position 0 to 3 and is stored as level
        // position plus one; this side effect is why later calls with the sentinel reuse the last
        // chosen level.
        if (alarmSensibility != keepAlarmSensibility) {
            this.alarmSensibility = alarmSensibility + 1;
        }

        // Silent alarm and pre-alarm are added as separate bits; the click handlers keep them from
        // both being set, so the combined values never occur.
        int silentAlarmValue = silentAlarm ? 0x01 : 0x00;
        int preAlarmValue = preAlarm ? 0x20 : 0x00;

        // Computes 2 raised to the level: level 1 gives 0x02, 2 gives 0x04, 3 gives 0x08, 4 gives
        // 0x10; a level below 1 also gives 0x02 since the loop then never runs.
        int power = 2;
        for (int i = 2; i <= this.alarmSensibility; i++) {
            power *= 2;
        }
        // Example: level 3 with pre-alarm is 0x08 + 0x20 = 0x28, the value the decode tables map
        // back to level 3 and pre-alarm on.
        return (byte) (power + silentAlarmValue + preAlarmValue);
    }

    // 1 = alarm on, 0 = alarm off
    private byte getAlarmmode() {
        return (byte) (alarmActive ? 1 : 0);
    }

    public boolean isAlarmActive() {
        return alarmActive;
    }

    /**
     * Re-registers what onStop removed, so the activity receives callbacks again after returning
     * to the foreground.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        alarmViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.registerListener(this);
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        // Uses the same guard as onCreate, which is the only place noBondManager is assigned.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager.registerListener(this);
        }
    }

    /**
     * Saving here, rather than after each write, stores all changes confirmed while the screen was
     * visible in one database write.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stores the whole settings row, so the alarm columns reach the database.
        new DbAddOrUpdateSettings().execute(StartApplication.getSettings());
        // Unregistering stops callbacks from reaching a screen that is no longer visible;
        // onRestart restores them.
        alarmViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.unregisterListener(this);
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if (StartApplication.getLock().isNoBond()) {
            this.noBondManager.unregisterListener(this);
        }
    }

    /**
     * Opens the settings menu explicitly and finishes this activity instead of relying only on the
     * back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    @Override
    public void onDisconnected(String reason) {
        disableSettings();
    }

    /**
     * For no-bond locks a connection alone is not enough; the controls are enabled only once
     * authenticated, otherwise the AUTHENTICATION_SUCCESSFUL status in onNotifyStatus enables
     * them.
     */
    @Override
    public void onConnected() {
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (this.noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    /**
     * The field is updated before the write so getAlarmmode sends the new state; the view is not
     * rolled back here if the write fails.
     */
    @Override
    public void onAlarmSettingsClicked(boolean checked) {
        alarmActive = checked;
        toggleAlarmOptions(checked);
        // No-bond payload: the Base64-decoded auth id with byte 0x12 appended, the alarm-settings
        // command, and both the on/off byte and the config byte; the sentinel keeps the current
        // sensitivity level.
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(keepAlarmSensibility)}));
        } else {
            // Bonded locks only need the single on/off byte on the alarm characteristic; the
            // config is written separately.
            leDevice.write(Constants.SERVICE, Constants.ALARM, new byte[]{getAlarmmode()});
        }
    }

    /**
     * Receives slider positions 0 to 3; getAlarmSettingsmode converts the position into the level
     * 1 to 4.
     */
    @Override
    public void onAlarmSensibilityChanged(int progress) {
            Log.d(LOG_TAG, "onStopTrackingTouch: " + progress);
            check++;

        if(check >= 1) {
            // Overwritten within getAlarmSettingsmode(progress), which stores progress plus one as
            // the level.
            this.alarmSensibility = progress;
            if (StartApplication.getLock().isNoBond()) {
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(progress)}));
            } else {
                leDevice.write(Constants.SERVICE, Constants.ALARM_CONFIG, new byte[]{getAlarmSettingsmode(progress)});
            }

        }
    }


    /**
     * Turning silent alarm on clears pre-alarm in both the field and the view, because the config
     * byte has no decoded value with both bits set.
     */
    @Override
    public void onSilentAlarmClicked(boolean checked) {
        silentAlarm = checked;
        // Only the case where both end up true needs action; unchecking silent alarm leaves
        // pre-alarm as it is.
        if(preAlarm && silentAlarm) {
            preAlarm = false;
            alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.PRE_ALARM, preAlarm);
        }
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(keepAlarmSensibility)}));
        } else {
            leDevice.write(Constants.SERVICE, Constants.ALARM_CONFIG, new byte[]{getAlarmSettingsmode(keepAlarmSensibility)});
        }

    }

    /**
     * Mirrors onSilentAlarmClicked: enabling pre-alarm clears silent alarm so at most one of bits
     * 0x01 and 0x20 is sent.
     */
    @Override
    public void onPreAlarmClicked(boolean checked) {
        preAlarm = checked;
        if(silentAlarm && preAlarm) {
            silentAlarm = false;
            alarmViewMvc.setAlarmOptionsChecked(AlarmOptions.SILENT_ALARM, silentAlarm);
        }
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12}), Commands.RESPONSE_ALARM_SETTINGS, new byte[]{getAlarmmode(), getAlarmSettingsmode(keepAlarmSensibility)}));
        } else {
            leDevice.write(Constants.SERVICE, Constants.ALARM_CONFIG, new byte[]{getAlarmSettingsmode(keepAlarmSensibility)});
        }
    }

    @Override
    public void onInfoAlarmSettingsClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_alarm_help));
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onInfoSilentAlarmClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_mute_alarm_help));
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onInfoPreAlarmClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_pre_alarm_help));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * No-bond locks clear the do-not-disturb notice only after the manager reports WRITE_SUCCESS;
     * bonded locks clear it immediately and then ask the device to deactivate.
     */
    @Override
    public void onDeactivateDoNotDisturbModeClicked() {
        if(StartApplication.getLock().isNoBond()){
            noBondManager.deactivateDoNotDisturbMode();
        } else {
            alarmViewMvc.setDoNotDisturbMode(false);
            leDevice.deactivateDoNotDisturbMode();
        }

    }

    /**
     * Decodes the value just written back into the shared AlarmSettings, so stored settings change
     * only after the device accepts the write.
     */
    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent event) {
        // No-bond writes go to the user input/output characteristic and are confirmed through
        // onNotifyStatus instead, which shows its own toast.
        if(event.charUuid() != Constants.USER_INPUT_OUTPUT){
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
        }
        // The on/off byte: 0x00 is stored as alarm off only when do-not-disturb is not active,
        // while 0x01 clears do-not-disturb and stores alarm on.
        if (event.charUuid() == Constants.ALARM) {
            switch (event.data_byte()) {
                case 0x00:
                    if(!StartApplication.getLock().isDoNotDisturbModeActivated()){
                        StartApplication.getSettings().getAlarmSettings().setAlarm(false);
                    }
                    break;
                case 0x01:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAlarmSettings().setAlarm(true);
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm: Bad value read, saving nothing locally.");
            }
        } else if (event.charUuid() == Constants.ALARM_CONFIG) {
            // Inverse of getAlarmSettingsmode: each case fixes level, silent and pre-alarm, e.g.
            // 0x05 is 0x04 + 0x01, level 2 silent; 0x24 is 0x04 + 0x20, level 2 with pre-alarm.
            switch (event.data_byte()) {
                case 0x02:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x03:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x04:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x05:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x08:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x09:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x10:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x11:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(true);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(false);
                    break;
                case 0x22:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(1);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                case 0x24:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(2);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                case 0x28:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(3);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                case 0x30:
                    StartApplication.getSettings().getAlarmSettings().setAlarmSensibility(4);
                    StartApplication.getSettings().getAlarmSettings().setSilentAlarm(false);
                    StartApplication.getSettings().getAlarmSettings().setPreAlarm(true);
                    break;
                // Any byte not produced by getAlarmSettingsmode for levels 1 to 4 with at most one
                // option bit lands here and leaves the stored settings unchanged.
                default:
                    Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
            }
        }
    }

    /**
     * A write while disconnected gets the not-connected message; every other status gets a generic
     * error toast. Fields and view are not reverted here.
     */
    @Override
    public void onFailed(ReadWriteListener.Status status) {
        if(status == ReadWriteListener.Status.NOT_CONNECTED){
            ToastHelper.makeToast(this, getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        }

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] response) {

    }

    /**
     * The no-bond confirmation carries no echo of the written bytes, so success is recorded from
     * this activity's own fields.
     */
    @Override
    public void onNotifyStatus(NoBondStatus status) {
        if (status == NoBondStatus.WRITE_SUCCESS) {
            alarmViewMvc.setDoNotDisturbMode(false);
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT,R.layout.custom_toast_save,R.id.custom_toast_container);
            // This local copy is fetched again from StartApplication rather than using the field
            // read in onCreate.
            AlarmSettings alarmSettings = StartApplication.getSettings().getAlarmSettings();
            if (getAlarmmode() == 1) {
                alarmSettings.setAlarm(true);
            } else if (getAlarmmode() == 0) {
                alarmSettings.setAlarm(false);
            }
            // The sentinel argument rebuilds the config byte from the current level and option
            // flags without changing them, and the same table as in onSuccess maps it back into
            // stored values.
            switch (getAlarmSettingsmode(keepAlarmSensibility)) {
                case 0x02:
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x03:
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x04:
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x05:
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x08:
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x09:
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x10:
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x11:
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(true);
                    alarmSettings.setPreAlarm(false);
                    break;
                case 0x22:
                    alarmSettings.setAlarmSensibility(1);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 0x24:
                    alarmSettings.setAlarmSensibility(2);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 0x28:
                    alarmSettings.setAlarmSensibility(3);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                case 0x30:
                    alarmSettings.setAlarmSensibility(4);
                    alarmSettings.setSilentAlarm(false);
                    alarmSettings.setPreAlarm(true);
                    break;
                default:
                    Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
            }
            // Only GPS locks sync the alarm settings to the server after a confirmed change.
            if (StartApplication.getLock().isGPS())
                uploadAlarmSettings(StartApplication.getLock(), StartApplication.getCurrentUser());
        } else if (status == NoBondStatus.ERROR_DND_IS_ACTIVE) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_dnd_is_active), Toast.LENGTH_SHORT,R.layout.custom_toast_error,R.id.custom_toast_container);
            // The lock refused the change because do-not-disturb is on, so the view shows the
            // notice, setUI reverts fields and controls to the stored settings, and the lock data
            // is refreshed from the device.
            alarmViewMvc.setDoNotDisturbMode(true);
            setUI();
            leDevice.updateLock(true);
        } else if (status == NoBondStatus.ERROR_TIMEOUT){
            ToastHelper.makeToast(this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT,R.layout.custom_toast_error,R.id.custom_toast_container);
            // After a timeout the stored settings were not changed, so setUI reverts the view and
            // fields to them.
            setUI();
        } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL){
            enableSettings();
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] response) {

    }

    /**
     * Sends the armed flag and the config byte built from the current fields, the same byte
     * written to the lock.
     */
    private void uploadAlarmSettings(final Lock lock, final User user){
        final UseCaseSync useCaseSync = new UseCaseSync();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("alarmArmed", isAlarmActive());
        // The sentinel keeps the current level, so building the byte here does not alter
        // alarmSensibility.
        attributes.put("alarmMode", getAlarmSettingsmode(keepAlarmSensibility));
        useCaseSync.registerListener(new UseCaseSync.Listener() {

            @Override
            public void onColorCodeSynchronized() {

            }

            @Override
            public void onNickNameSynchronized() {

            }

            @Override
            public void onSettingsSynchronized() {

            }

            // Only authentication failures are handled: a new session is fetched with the stored
            // token and the same attributes are sent again once it arrives; other errors are
            // dropped.
            @Override
            public void onError(VolleyError e, int totalRetries) {
                if(e instanceof AuthFailureError){
                    // Retries stop once the count passed in is above 2, so repeated auth failures
                    // do not loop forever.
                    if(totalRetries <= 2){
                        Session session = new Session();
                        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
                        session.getSession(sharedPreferencesManager.load("TOKEN", ""));
                        session.registerListener(new Session.Listener(){

                            @Override
                            public void newSessionFetched() {
                                useCaseSync.putSettings(lock, user, attributes);
                            }
                        });
                    }
                }
            }
        });
        // First attempt; any retry reuses this same UseCaseSync instance and attribute map.
        useCaseSync.putSettings(lock, user, attributes);

    }


}

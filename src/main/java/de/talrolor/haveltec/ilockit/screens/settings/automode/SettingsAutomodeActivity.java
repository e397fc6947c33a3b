/*
 * Lets the user switch automatic unlocking and locking on or off and set the distance for each,
 * sends each change to the connected lock over Bluetooth, and copies the lock's confirmation into
 * the shared automatic settings. The screen state is held in the two flags, the mode byte and two
 * pairs of distance fields: slider positions in the app scale, and the bytes the lock uses. When
 * the lock is flagged no-bond, every change goes out as one authenticated packet carrying the mode
 * and both distances, and it is confirmed through onNotifyStatus. Other locks get single
 * characteristic writes, confirmed through onSuccess. The shared settings are handed to
 * DbUpdateSettingsAutomatic each time the screen stops, and a confirmed no-bond change is also
 * uploaded when lock.isGPS() holds.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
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
import de.talrolor.haveltec.ilockit.helper.Check;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.power.PowerManagement;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsAutomatic;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens to view clicks and slider changes, connection state, dialog answers, Bluetooth write
 * results and no-bond status. All of these except the dialog listener are registered in onCreate
 * and onRestart and dropped in onStop. Dialogs reach this class because it is passed to
 * ShowDialogHelper.
 */
public class SettingsAutomodeActivity extends BaseActivity implements SettingsAutomodeViewMvc.Listener,
        LEDeviceState.ConnectionStateListener, AlertDialogFragment.AlertDialogListener, LEDevice.Listener,
        NoBondManager.Listener
{
    private static final String LOG_TAG = SettingsAutomodeActivity.class.getName();

    /**
     * Request code checked in onActivityResult. When that result is not OK, the lock's mode is
     * written as 0.
     */
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;

    private SettingsAutomodeViewMvc mSettingsAutomodeViewMvc;
    private AutomaticSettings mAutomaticSettings;
    /**
     * Read once in onCreate. At 14 or lower, the open slider's maximum is set to 4 and the slider
     * is shown one below the stored value.
     */
    private int mFirmwareVersion;
    private LEDevice mLeDevice;
    private ConstraintLayout mContainer;
    private SharedPreferencesManager mSharedPreferencesManager;
    /**
     * Set only for no-bond locks and null otherwise, so the lifecycle methods check it before
     * registering.
     */
    private NoBondManager mNoBondManager;

    /**
     * Mirror the two checkboxes. setAutomode turns them into the mode byte.
     */
    private boolean isAutoOpen;
    private boolean isAutoClose;
    /**
     * Mode byte sent to the lock: 0 none, 1 close only, 2 open only, 3 both.
     */
    private byte mAutomode;
    /**
     * Open slider position as shown. On firmware 14 and older it is one below the app-scale value
     * that is saved and uploaded.
     */
    private int mOpenDistanceSb;
    /**
     * Close slider position, which is the same as the app-scale value on every firmware.
     */
    private int mCloseDistanceSb;
    /**
     * Lock-side open byte set by setOpenDistance. For example, app value 0 gives 6.
     */
    private byte mOpenDistance;
    /**
     * Lock-side close byte set by setCloseDistance. For example, app value 0 gives 5.
     */
    private byte mCloseDistance;

    /**
     * Incremented by both slider callbacks before their test. Because it starts at 0, the test
     * passes from the first call on.
     */
    private int check = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Get instances from StartApplication
        mAutomaticSettings = StartApplication.getSettings().getAutomaticSettings();
        mFirmwareVersion = StartApplication.getLock().getFirmwareVersion();
        // The device is a shared instance, so this activity's listeners must be removed in onStop
        // and added back in onRestart.
        mLeDevice = LEDeviceImpl.getInstance();
        mLeDevice.registerListener(this);
        mLeDevice.getLEDeviceState().registerConnectionStateListener(this);
        // Only no-bond locks use the manager. Its listener delivers write results and
        // authentication through onNotifyStatus.
        if (StartApplication.getLock().isNoBond()) {
            mNoBondManager = NoBondManagerImpl.getInstance();
            mNoBondManager.registerListener(this);
        }

        mSettingsAutomodeViewMvc = new SettingsAutomodeViewMvcImpl(LayoutInflater.from(this), null);

        // The toolbar subtitle falls back to the lock name when no nickname is set.
        String name = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_automode), name);

        // Must run before setAutomode, which reads the isAutoOpen and isAutoClose flags that setUI
        // fills.
        setUI();

        mSettingsAutomodeViewMvc.registerListener(this);
        setContentView(mSettingsAutomodeViewMvc.getRootView());

        // Looked up after setContentView because the layout must be inflated first.
        // disableSettings just below anchors its snackbar to this view.
        mContainer = findViewById(R.id.container);

        setAutomode();

        // With no device object, the controls stay as set. Otherwise they are disabled while the
        // lock is disconnected or, for no-bond locks, not yet authenticated. onConnected or
        // AUTHENTICATION_SUCCESSFUL enables them later.
        if (StartApplication.getDevice() != null) {

            if (mNoBondManager != null && !mNoBondManager.isAuthenticated()) {
                disableSettings();
            }
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }

        if (StartApplication.getLock().isDoNotDisturbModeActivated()) {
            mSettingsAutomodeViewMvc.setDoNotDisturbMode(true);
        }
    }

    /**
     * Loads the stored settings into the flags, checkboxes, option panels, lock-side distance
     * bytes and slider positions. onNotifyStatus also calls it to roll the screen back after a
     * failed no-bond write.
     */
    private void setUI()
    {
        // auto open/close
        isAutoOpen = mAutomaticSettings.isAutoOpen();
        mSettingsAutomodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, isAutoOpen);
        mSettingsAutomodeViewMvc.toggleAutoModeOptions(AutomodeOptions.OPEN, isAutoOpen);

        isAutoClose = mAutomaticSettings.isAutoClose();
        mSettingsAutomodeViewMvc.setAutomodeChecked(AutomodeOptions.CLOSE, isAutoClose);
        mSettingsAutomodeViewMvc.toggleAutoModeOptions(AutomodeOptions.CLOSE, isAutoClose);

        // rssi/sensitivity
        mOpenDistanceSb = mAutomaticSettings.getDistanceOpen();
        // Stored values are in the app scale and are turned into lock bytes here. This way a
        // no-bond packet sent after only a mode change still carries the current distances.
        setOpenDistance(mAutomaticSettings.getDistanceOpen());
        setCloseDistance(mAutomaticSettings.getDistanceClose());

        // Example: a stored open distance of 3 shows slider position 2 with maximum 4 on firmware
        // 14, and position 3 on newer firmware.
        if (mFirmwareVersion <= 14) {
            mSettingsAutomodeViewMvc.setAutomodeOpenDistanceMax(4);
            mOpenDistanceSb--;
        }
        mSettingsAutomodeViewMvc.setAutomodeOpenDistanceProgress(mOpenDistanceSb);

        mCloseDistanceSb = mAutomaticSettings.getDistanceClose();
        mSettingsAutomodeViewMvc.setAutomodeCloseDistanceProgress(mCloseDistanceSb);
    }

    /**
     * Open counts as 2 and close as 1, so the four flag combinations give 0 to 3. The last branch
     * is the only case left when it is reached.
     */
    private void setAutomode() {
        if (isAutoOpen && isAutoClose) {
            mAutomode = 3;
        } else if (!isAutoOpen && isAutoClose) {
            mAutomode = 1;
        } else if (isAutoOpen && !isAutoClose) {
            mAutomode = 2;
        } else if (!isAutoOpen && !isAutoClose) {
            mAutomode = 0;
        }
        Log.d(LOG_TAG, "setAutomode: " + mAutomode);

    }

    /**
     * Maps an app-scale open distance to the lock byte: 0 to 6, 1 to 5, 2 to 1, 3 to 2, 4 to 3, 5
     * to 4. onSuccess maps DISTANCE_OPEN bytes back the same way. A value outside 0..5 leaves
     * mOpenDistance as it was.
     */
    private void setOpenDistance(int openDistance)
    {
        switch (openDistance) {
            case 0:
                mOpenDistance = 6;
                break;
            case 1:
                mOpenDistance = 5;
                break;
            case 2:
                mOpenDistance = 1;
                break;
            case 3:
                mOpenDistance = 2;
                break;
            case 4:
                mOpenDistance = 3;
                break;
            case 5:
                mOpenDistance = 4;
                break;
        }
    }

    /**
     * Maps 0 to 5 and keeps 1 to 4 as they are. onSuccess reverses this for DISTANCE_CLOSE. A
     * value outside 0..4 leaves mCloseDistance as it was.
     */
    private void setCloseDistance(int closeDistance)
    {
        switch (closeDistance) {
            case 0:
                mCloseDistance = 5;
                break;
            case 1:
                mCloseDistance = 1;
                break;
            case 2:
                mCloseDistance = 2;
                break;
            case 3:
                mCloseDistance = 3;
                break;
            case 4:
                mCloseDistance = 4;
                break;
        }
    }

    /**
     * Greys out the controls and shows a red not-connected snackbar on mContainer, so mContainer
     * must already be set.
     */
    private void disableSettings()
    {
        mSettingsAutomodeViewMvc.disableSettings();

        SnackbarHelper.show(mContainer,
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings()
    {
        mSettingsAutomodeViewMvc.enableSettings();
    }

    /**
     * Adds back every listener onStop removed, so callbacks resume when the screen returns.
     * onCreate does not run again on restart.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        mSettingsAutomodeViewMvc.registerListener(this);
        if (mLeDevice != null) {
            mLeDevice.registerListener(this);
            mLeDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if (mNoBondManager != null) {
            mNoBondManager.registerListener(this);
        }
    }

    /**
     * Passes the shared settings to the database task each time the screen stops, so values
     * confirmed by the lock are stored. It then unregisters, so the shared device and manager stop
     * calling this activity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        DbUpdateSettingsAutomatic dbUpdateSettingsAutomatic = new DbUpdateSettingsAutomatic();
        dbUpdateSettingsAutomatic.execute(StartApplication.getSettings());

        mSettingsAutomodeViewMvc.unregisterListener(this);
        if (mLeDevice != null) {
            mLeDevice.unregisterListener(this);
            mLeDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if (mNoBondManager != null) {
            mNoBondManager.unregisterListener(this);
        }
    }

    /**
     * After the default back handling, it also starts the settings menu and finishes this screen.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        startActivity(new Intent(SettingsAutomodeActivity.this, SettingsMenuActivity.class));
        finish();
    }

    @Override
    public void onDisconnected(String message)
    {
        disableSettings();
    }

    /**
     * A no-bond lock stays disabled until it is authenticated. For such a lock, the later enable
     * comes from AUTHENTICATION_SUCCESSFUL in onNotifyStatus.
     */
    @Override
    public void onConnected()
    {
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (mNoBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult: ");

        // When OK is returned, only the open checkbox is set, and the mode that was already sent
        // stays as it is.
        if (requestCode == MY_PERMISSION_BATTERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOG_TAG, "onActivityResult: REQUEST OK");
                mSettingsAutomodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, true);
            } else {
                Log.d(LOG_TAG, "onActivityResult: REQUEST CANCEL ");
                // Mode byte 0 turns both automatic open and close off on the lock, and then the
                // open checkbox is cleared.
                mLeDevice.write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[]{0});
                mSettingsAutomodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, false);
            }
        }
    }

    /**
     * Answer to the prompt tagged IGNORE_BATTERY_OPTIMIZATION, which onSuccess or onNotifyStatus
     * shows. The open checkbox follows the boolean returned in the bundle. A null bundle changes
     * nothing.
     */
    @Override
    public void onComplete(String tag, Bundle data)
    {
        Log.d(LOG_TAG, "onComplete: ");
        if (tag.equals("IGNORE_BATTERY_OPTIMIZATION") && data != null) {
            mSettingsAutomodeViewMvc.setAutomodeChecked(AutomodeOptions.OPEN, data.getBoolean("ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN"));
        }
    }

    /**
     * Confirmation of the close-mode warning opened in onAutomodeCloseClicked. Auto close is sent
     * to the lock only at this point.
     */
    @Override
    public void positiveClick(String tag)
    {
        if (tag.equals("ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE")) {
            toggleAutomodeOpenClose(AutomodeOptions.CLOSE, true);
        }
    }

    /**
     * Nothing was sent when the box was ticked, so declining only puts the flag and checkbox back.
     */
    @Override
    public void negativeClick(String tag)
    {
        if (tag.equals("ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE")) {
            isAutoClose = false;
            mSettingsAutomodeViewMvc.setAutomodeChecked(AutomodeOptions.CLOSE, false);
        }
    }

    /**
     * Auto open takes effect at once, without the confirmation that auto close asks for.
     */
    @Override
    public void onAutomodeOpenClicked(boolean isChecked)
    {
        toggleAutomodeOpenClose(AutomodeOptions.OPEN, isChecked);
    }

    /**
     * Updates one flag, its option panel and the mode byte, then sends the mode. Example: open on
     * and close off gives mode 2. A plain lock gets byte 2 on AUTO_OPEN_CLOSE, while a no-bond
     * lock gets a packet with payload 2, the open byte and the close byte.
     */
    private void toggleAutomodeOpenClose(AutomodeOptions automodeOptions, boolean selected)
    {
        if (automodeOptions == AutomodeOptions.OPEN) {
            isAutoOpen = selected;
        } else {
            isAutoClose = selected;
        }

        mSettingsAutomodeViewMvc.toggleAutoModeOptions(automodeOptions, selected);
        setAutomode();

        // The manager builds the packet from the lock's Base64-decoded auth id with one byte
        // appended, the automode command and the three payload bytes. onSuccess skips its toast
        // for this channel, and the confirmation and save come through onNotifyStatus.
        if (StartApplication.getLock().isNoBond()) {
            mLeDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, mNoBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_AUTOMODE, new byte[]{mAutomode, mOpenDistance, mCloseDistance}));
        } else {
            mLeDevice.write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[]{mAutomode});
        }
    }

    @Override
    public void onAutomodeCloseClicked(boolean isChecked)
    {
        // Turning close on first shows a warning whose task tag routes the answer to positiveClick
        // or negativeClick. Turning it off is sent at once.
        if (isChecked) {
            // Ask for confirmation!
            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.settings_auto_lock_warning_title),
                    getString(R.string.settings_auto_lock_warning_text),
                    getString(R.string.accept),
                    getString(R.string.cancel),
                    null, "ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE", null), this, "TAG_ACTIVATE_AUTOMATIC_CLOSE_MODE");
        } else {
            toggleAutomodeOpenClose(AutomodeOptions.CLOSE, isChecked);
        }
    }

    @Override
    public void onAutomodeOpenDistanceChanged(final int sensitivity)
    {
        // Every call passes this test, since check is at least 1 after the increment.
        check++;
        if (check >= 1) {
            // The raw slider position is kept here. onNotifyStatus saves it and
            // uploadAutomodeSettings sends it, both shifted back to the app scale on old firmware.
            mOpenDistanceSb = sensitivity;
            // Firmware 14 and older has one open distance step less, so the slider is shifted by one
            int sb = sensitivity;
            if (mFirmwareVersion <= 14) {
                sb++;
            }
            // Example on firmware 14: slider 0 becomes app value 1 and lock byte 5. On newer
            // firmware, slider 0 gives byte 6.
            setOpenDistance(sb);
            // A no-bond lock gets the whole triple with the current mode. A plain lock gets only
            // the open byte on its own characteristic, and onSuccess then saves it.
            if (StartApplication.getLock().isNoBond()) {
                mLeDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, mNoBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_AUTOMODE, new byte[]{mAutomode, mOpenDistance, mCloseDistance}));
            } else {
                mLeDevice.write(Constants.SERVICE, Constants.DISTANCE_OPEN, new byte[]{mOpenDistance});
            }
        }
    }

    @Override
    public void onAutomodeCloseDistanceChanged(final int sensitivity)
    {
        check++;
        if (check >= 1) {
            // The slider value is already in the app scale. For example, position 0 becomes lock
            // byte 5 and is saved as 0 once confirmed.
            mCloseDistanceSb = sensitivity;
            // closeDistance
            setCloseDistance(sensitivity);
            // Same split as the open distance: the full triple for no-bond locks, and only the
            // close byte on DISTANCE_CLOSE for the rest.
            if (StartApplication.getLock().isNoBond()) {
                mLeDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, mNoBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_AUTOMODE, new byte[]{mAutomode, mOpenDistance, mCloseDistance}));
            } else {
                mLeDevice.write(Constants.SERVICE, Constants.DISTANCE_CLOSE, new byte[]{mCloseDistance});
            }
        }
    }

    /**
     * Shows the help text for auto open in a plain dialog with no buttons and no callback.
     */
    @Override
    public void onInfoAutomodeOpenClicked()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_auto_unlock_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the help text for auto lock in the same way.
     */
    @Override
    public void onInfoAutomodeCloseClicked()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.settings_auto_lock_help));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For a no-bond lock, the indicator stays on until WRITE_SUCCESS clears it in onNotifyStatus.
     * For a plain lock, it is cleared at once, before the device call.
     */
    @Override
    public void onDeactivateDoNotDisturbModeClicked()
    {
        if (StartApplication.getLock().isNoBond()) {
            mNoBondManager.deactivateDoNotDisturbMode();
        } else {
            mSettingsAutomodeViewMvc.setDoNotDisturbMode(false);
            mLeDevice.deactivateDoNotDisturbMode();
        }
    }

    /**
     * Confirms a plain write and copies the value in the event into the shared settings, turning
     * lock bytes back into app values. Bytes outside the known ranges are only logged.
     */
    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent)
    {
        // Writes on the no-bond channel get their toast from onNotifyStatus instead.
        if (readWriteEvent.charUuid() != Constants.USER_INPUT_OUTPUT) {
            ToastHelper.makeToast(SettingsAutomodeActivity.this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
        }

        if (readWriteEvent.charUuid() == Constants.AUTO_OPEN_CLOSE) {
            // The mode byte sets both flags, and reconnect takes the event's integer value. Modes
            // 1 to 3 clear the do-not-disturb flag. Mode 0 keeps it and leaves reconnect unchanged
            // while it is active.
            switch (readWriteEvent.data_byte()) {
                case 0:
                    if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
                        StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    }
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(false);
                    break;
                case 1:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(true);
                    break;
                case 2:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(true);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Ask to ignore battery optimizations unless already set, then show the battery optimization dialog
                        AlertDialog dialog = null;
                        // The prompt's answer comes back to onComplete by its tag and sets the
                        // open checkbox.
                        if (!Check.checkBatteryOptimization()) {
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null, "IGNORE_BATTERY_OPTIMIZATION", null),
                                    this, "TAG_IGNORE_BATTERY_OPTIMIZATION");
                        }
                        dialog = PowerManagement.getBatteryOptimizationDialog(SettingsAutomodeActivity.this);
                        if (dialog != null) dialog.show();
                    }
                    break;
                case 3:
                    StartApplication.getLock().setDoNotDisturbModeActivated(false);
                    StartApplication.getSettings().getAutomaticSettings().setAutomaticReconnect(readWriteEvent.data_int(true));
                    StartApplication.getSettings().getAutomaticSettings().setAutoOpen(true);
                    StartApplication.getSettings().getAutomaticSettings().setAutoClose(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Ask to ignore battery optimizations unless already set, then show the battery optimization dialog
                        AlertDialog dialog = null;
                        if (!Check.checkBatteryOptimization()) {
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null, "IGNORE_BATTERY_OPTIMIZATION", null),
                                    this, "TAG_IGNORE_BATTERY_OPTIMIZATION");
                        }
                        dialog = PowerManagement.getBatteryOptimizationDialog(SettingsAutomodeActivity.this);
                        if (dialog != null) dialog.show();
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
            }
        } else if (readWriteEvent.charUuid() == Constants.DISTANCE_OPEN) {
            // Reverses setOpenDistance. For example, byte 6 is saved as 0 and byte 1 as 2.
            switch (readWriteEvent.data_byte()) {
                case 1:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(2);
                    break;
                case 2:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(3);
                    break;
                case 3:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(4);
                    break;
                case 4:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(5);
                    break;
                case 5:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(1);
                    break;
                case 6:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(0);
                    break;
                default:
                    Log.e(LOG_TAG, "read distance open: Bad value read, saving nothing locally.");
            }
        } else if (readWriteEvent.charUuid() == Constants.DISTANCE_CLOSE) {
            // Reverses setCloseDistance: byte 5 is saved as 0, and bytes 1 to 4 are kept as they
            // are.
            switch (readWriteEvent.data_byte()) {
                case 1:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(1);
                    break;
                case 2:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(2);
                    break;
                case 3:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(3);
                    break;
                case 4:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(4);
                    break;
                case 5:
                    StartApplication.getSettings().getAutomaticSettings().setDistanceClose(0);
                    break;
                default:
                    Log.e(LOG_TAG, "read distance close: Bad value read, saving nothing locally.");
            }
        }
    }

    /**
     * A failed plain write only shows a toast. The flags and sliders keep the values that were not
     * confirmed, and the shared settings are not touched.
     */
    @Override
    public void onFailed(ReadWriteListener.Status status)
    {
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(this, getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else {
            Log.d(LOG_TAG, "onFailed: " + status.toString());
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }

    /**
     * Handles the no-bond results. On success, the values saved come from this screen's own
     * fields, the ones sent last, not from the lock.
     */
    @Override
    public void onNotifyStatus(NoBondStatus status)
    {
        if (status == NoBondStatus.WRITE_SUCCESS) {
            ToastHelper.makeToast(this, getString(R.string.toast_changes_have_been_saved), Toast.LENGTH_SHORT, R.layout.custom_toast_save, R.id.custom_toast_container);
            mSettingsAutomodeViewMvc.setDoNotDisturbMode(false);

            Lock lock = StartApplication.getLock();
            AutomaticSettings settings = StartApplication.getSettings().getAutomaticSettings();
            // Same flag handling as the AUTO_OPEN_CLOSE branch of onSuccess, except that reconnect
            // is set to the mode number itself.
            switch (mAutomode) {
                case 0:
                    if (!lock.isDoNotDisturbModeActivated()) {
                        settings.setAutomaticReconnect(0);
                    }
                    settings.setAutoOpen(false);
                    settings.setAutoClose(false);
                    break;
                case 1:
                    lock.setDoNotDisturbModeActivated(false);
                    settings.setAutomaticReconnect(1);
                    settings.setAutoOpen(false);
                    settings.setAutoClose(true);
                    break;
                case 2:
                    lock.setDoNotDisturbModeActivated(false);
                    settings.setAutomaticReconnect(2);
                    settings.setAutoOpen(true);
                    settings.setAutoClose(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Ask to ignore battery optimizations unless already set, then show the battery optimization dialog
                        AlertDialog dialog = null;
                        if (!Check.checkBatteryOptimization()) {
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null, "IGNORE_BATTERY_OPTIMIZATION", null),
                                    this, "TAG_IGNORE_BATTERY_OPTIMIZATION");
                        }
                        dialog = PowerManagement.getBatteryOptimizationDialog(SettingsAutomodeActivity.this);
                        if (dialog != null) dialog.show();
                    }
                    break;
                case 3:
                    lock.setDoNotDisturbModeActivated(false);
                    settings.setAutomaticReconnect(3);
                    settings.setAutoOpen(true);
                    settings.setAutoClose(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Ask to ignore battery optimizations unless already set, then show the battery optimization dialog
                        AlertDialog dialog = null;
                        if (!Check.checkBatteryOptimization()) {
                            ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_title),
                                    StartApplication.getAppContext().getString(R.string.alert_battery_optimization_msg),
                                    StartApplication.getAppContext().getString(R.string.open),
                                    StartApplication.getAppContext().getString(R.string.cancel),
                                    null, "IGNORE_BATTERY_OPTIMIZATION", null),
                                    this, "TAG_IGNORE_BATTERY_OPTIMIZATION");
                        }
                        dialog = PowerManagement.getBatteryOptimizationDialog(SettingsAutomodeActivity.this);
                        if (dialog != null) dialog.show();
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
            }

            // The distances are saved in the app scale, not as lock bytes. On firmware 14 and older
            // the open slider shows one below that scale, so its position is shifted back.
            settings.setDistanceOpen(mFirmwareVersion <= 14 ? mOpenDistanceSb + 1 : mOpenDistanceSb);
            settings.setDistanceClose(mCloseDistanceSb);

            // Only GPS locks upload, and only after the lock has confirmed the change.
            if (lock.isGPS()) {
                uploadAutomodeSettings(lock, StartApplication.getCurrentUser());
            }

        } else if (status == NoBondStatus.ERROR_DND_IS_ACTIVE) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_dnd_is_active), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            // setUI reloads the stored settings, undoing the change on screen that was not
            // confirmed. The indicator is then shown and the lock is refreshed through updateLock.
            setUI();
            mSettingsAutomodeViewMvc.setDoNotDisturbMode(true);
            mLeDevice.updateLock(true);
        } else if (status == NoBondStatus.ERROR_TIMEOUT) {
            ToastHelper.makeToast(this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            // A timeout also reverts the screen to the stored settings. The do-not-disturb
            // indicator is left as it is.
            setUI();
        } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
            // The counterpart of onConnected for no-bond locks: the controls open only once
            // authentication succeeds.
            enableSettings();
        }
    }

    /**
     * Left empty, because this screen reacts only to onNotifyStatus from the manager.
     */
    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumber, byte[] value)
    {

    }

    /**
     * Left empty as well.
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, byte[] value)
    {

    }

    /**
     * Sends the mode byte (0..3) under "autoOpen" and the two distances in the app scale, as they
     * are saved, as the two rssi values.
     */
    private void uploadAutomodeSettings(final Lock lock, final User user) {
        // The same map is sent again on a retry, so it keeps the values as of this confirmation
        // even if the sliders move later.
        final UseCaseSync useCaseSync = new UseCaseSync();
        final Map<String, Object> attr = new HashMap<>();
        // mAutomode is boxed as a Byte holding 0 to 3.
        attr.put("autoOpen", mAutomode);
        // Example on firmware 14 with the open slider at 2: 3 is uploaded, which matches the value
        // onNotifyStatus just saved.
        attr.put("rssiOpen", mFirmwareVersion <= 14 ? mOpenDistanceSb + 1 : mOpenDistanceSb);
        attr.put("rssiClose", mCloseDistanceSb);
        useCaseSync.registerListener(new UseCaseSync.Listener() {
            @Override
            public void onSettingsSynchronized() {

            }

            @Override
            public void onError(VolleyError error, int errorTries) {
                // Only authentication failures are retried, while errorTries is 2 or less. A new
                // session is fetched with the stored token, and the same map is put again once it
                // arrives. Other errors are dropped silently.
                if (error instanceof AuthFailureError && errorTries <= 2) {
                    Session session = new Session();
                    String token = SharedPreferencesManager.getInstance().load("TOKEN", "");
                    session.getSession(token);
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseSync.putSettings(lock, user, attr);
                        }
                    });
                }
            }

            @Override
            public void onColorCodeSynchronized() {

            }

            @Override
            public void onNickNameSynchronized() {

            }
        });

        // First upload attempt. Any retry happens inside onError above.
        useCaseSync.putSettings(lock, user, attr);
    }
}

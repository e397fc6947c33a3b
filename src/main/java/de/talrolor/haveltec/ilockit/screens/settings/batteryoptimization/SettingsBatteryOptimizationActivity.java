/*
 * Shows and edits two settings for the current lock, automatic reconnect and smart energy saving.
 * onCreate reads both flags from the global Settings object and pushes them into the view. Only
 * after that does it register itself as the view listener, so setting the initial switch states
 * does not call back into it. The switch callbacks update Settings and shared preferences and then
 * restart LEService, while connection callbacks from the device state enable or disable the
 * switches. Listener registration is paired across onCreate/onRestart and onStop, and onStop also
 * writes Settings to the database.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateSettingsReconnect;

public class SettingsBatteryOptimizationActivity extends BaseActivity
        implements LEDeviceState.ConnectionStateListener,
        SettingsBatteryOptimizationViewMvc.Listener {
    private static final String LOG_TAG = SettingsBatteryOptimizationActivity.class.getName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_ACTIVITY_RECOGNITION = 36;
    private SettingsBatteryOptimizationViewMvc batteryOptimizationViewMvc;
    private LEManager leManager;
    private LEDevice leDevice;

    private SharedPreferencesManager sharedPreferencesManager;
    private Settings settings;

    /**
     * Local copies of the two flags, kept in step with the global Settings by the click handlers.
     */
    private boolean isAutomaticReconnectOn;
    private boolean isSmartEnergySavingOn;


    private int check = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        settings = StartApplication.getSettings();

        isAutomaticReconnectOn = settings.isAutomacticReconnect();
        isSmartEnergySavingOn = settings.isBatteryOptimizing();

        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();

        // Registered here on the first start; onStop removes it and onRestart adds it back.
        leDevice.getLEDeviceState().registerConnectionStateListener(this);


        batteryOptimizationViewMvc = new SettingsBatteryOptimizationViewMvcImpl(LayoutInflater.from(this), null);

        // Uses the lock's nickname for the toolbar when one is set, otherwise its name.
        String lockName = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        String toolBarText = getString(R.string.settings_optimize_battery_toolbar);
        setToolbarText(toolBarText, lockName);

        // smart energy saving needs automatic reconnect and Oreo or higher
        if (!isAutomaticReconnectOn || !Utils.isOreoOrHigher()){
            batteryOptimizationViewMvc.hideSmartEnergySaving();
        }

        // Both switches are set before registerListener below, so these calls change the view
        // without reaching onAutomaticReconnectClicked or onSmartEnergySavingClicked.
        batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.SMART_ENERGY_SAVING, isSmartEnergySavingOn);
        batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.AUTOMATIC_RECONNECT, isAutomaticReconnectOn);

        batteryOptimizationViewMvc.registerListener(this);


        setContentView(batteryOptimizationViewMvc.getRootView());


        // With no device object the switches stay enabled; only a known device that is not
        // connected disables them.
        if (StartApplication.getDevice() != null) {
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }

    }


    /**
     * Greys out both switches and shows a red snackbar in the container view saying the lock is
     * not connected.
     */
    private void disableSettings() {

        batteryOptimizationViewMvc.disableSettings();

        SnackbarHelper.show((ConstraintLayout) findViewById(R.id.container),
                getString(R.string.snackbar_settings_not_connected_text),
                getString(R.string.snackbar_hide),
                getResources().getColor(R.color.alarmRed));

    }

    private void enableSettings() {
        batteryOptimizationViewMvc.enableSettings();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-adds both listeners that onStop removed, since onCreate does not run again on a
        // restart.
        batteryOptimizationViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the current global Settings to the database through DbUpdateSettingsReconnect
        // each time the screen stops.
        new DbUpdateSettingsReconnect().execute(StartApplication.getSettings());

        batteryOptimizationViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, opens the settings menu explicitly and finishes this
        // screen.
        startActivity(new Intent(this, SettingsMenuActivity.class));
        finish();
    }

    @Override
    public void onDisconnected(String errorMessage) {

        disableSettings();
    }

    @Override
    public void onConnected() {
        enableSettings();
    }

    @Override
    public void onAutomaticReconnectClicked(boolean isAutomaticReconnectOn) {

        // Stores the new value in the field, the global Settings and shared preferences before
        // adjusting smart energy saving.
        this.isAutomaticReconnectOn = isAutomaticReconnectOn;
        StartApplication.getSettings().setAutomacticReconnect(this.isAutomaticReconnectOn);
        sharedPreferencesManager.save("AUTOMATIC_RECONNECT", isAutomaticReconnectOn);

        // Turning reconnect off also forces smart energy saving off and hides its row. Because the
        // view listener is registered, setChecked(false) on a switch that was on also fires
        // onSmartEnergySavingClicked(false).
        if (!this.isAutomaticReconnectOn) {

            batteryOptimizationViewMvc.hideSmartEnergySaving();
            this.isSmartEnergySavingOn = false;
            batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.SMART_ENERGY_SAVING, isSmartEnergySavingOn);
            StartApplication.getSettings().setBatteryOptimizing(this.isSmartEnergySavingOn);


            // Restarts LEService by stopping and then starting it, after the settings have been
            // changed.
            stopService(new Intent(this, LEService.class));
            Intent intent = new Intent(this, LEService.class);
            startService(intent);
        } else {
            // Turning reconnect on selects smart energy saving by default on Oreo or higher and
            // shows its row. For example, on Oreo with that switch off, setChecked(true) also
            // fires onSmartEnergySavingClicked(true). Below Oreo the option stays hidden and is
            // stored as off.
            if (Utils.isOreoOrHigher()) {
                this.isSmartEnergySavingOn = true;
                batteryOptimizationViewMvc.setBatteryOptimizationChecked(BatteryOptimizationOptions.SMART_ENERGY_SAVING, true);
                batteryOptimizationViewMvc.showSmartEnergySaving();
                StartApplication.getSettings().setBatteryOptimizing(true);
                sharedPreferencesManager.save("BATTERY_OPTIMIZATION", true);
            } else {
                this.isSmartEnergySavingOn = false;
                StartApplication.getSettings().setBatteryOptimizing(this.isSmartEnergySavingOn);
                sharedPreferencesManager.save("BATTERY_OPTIMIZATION", isSmartEnergySavingOn);
            }

            stopService(new Intent(this, LEService.class));
            Intent intent = new Intent(this, LEService.class);
            startService(intent);

        }
    }

    @Override
    public void onSmartEnergySavingClicked(boolean isSmartEnergySavingOn) {
        // Updates the field, Settings and shared preferences with the new state.
        this.isSmartEnergySavingOn = isSmartEnergySavingOn;

        StartApplication.getSettings().setBatteryOptimizing(this.isSmartEnergySavingOn);
        sharedPreferencesManager.save("BATTERY_OPTIMIZATION", isSmartEnergySavingOn);

        // Switching energy saving off on API level 29 or higher asks for ACTIVITY_RECOGNITION if
        // it is not yet granted. The service restart below runs either way without waiting for the
        // answer.
        if (!isSmartEnergySavingOn) {
            if (Build.VERSION.SDK_INT >= 29) {
                if (!Permissions.isActivityRecognitionGranted(this)) {
                    showActivityRecognitionPermission();
                }
            }
        }



        stopService(new Intent(this, LEService.class));
        Intent intent = new Intent(this, LEService.class);
        startService(intent);
    }

    @Override
    public void onInfoAutomaticReconnectClicked() {

        // Shows a plain message dialog with no buttons.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.settings_automatic_reconnect_info_dialog));
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onInfoSmartEnergySavingClicked() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.battery_optimizing_help_text);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Uses Activity.requestPermissions, which exists from API level 23; the only caller checks for
     * API level 29 first.
     */
    private void showActivityRecognitionPermission() {
        requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERMISSION_ACTIVITY_RECOGNITION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "onRequestPermissionsResult: ");

        if (requestCode == PERMISSION_ACTIVITY_RECOGNITION) {

            Log.d(LOG_TAG, "onRequestPermissionsResult: ");

        }
    }
}

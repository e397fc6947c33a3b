/*
 * Settings screen for miscellaneous options. It offers a BLE stack reset behind a confirmation
 * dialog, a shortcut to the system notification settings, a debug-mode switch stored under
 * "DEBUG_MODE", and a send-logs button that is visible only while debug mode is on. The confirmed
 * reset comes back through positiveClick, because the activity is the AlertDialogFragment
 * listener. That call shows a progress dialog until the reset callback sends the user to the home
 * screen. Toggling debug mode restarts LEService, and turning it off also empties the logs
 * directory.
 */
package de.talrolor.haveltec.ilockit.screens.settings.misc;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.RequiresApi;

import com.idevicesinc.sweetblue.ResetListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.send_logs.SendLogsActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.io.File;

public class SettingsMiscActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {
    /*
     * Static
     * */
    private static final String LOG_TAG = SettingsMiscActivity.class.getName();

    /*
     * Vars
     * */

    private LEManager leManager;
    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Created once in onCreate and reused by positiveClick, so onCreate must run before any dialog
     * answer arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_misc);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Uses the nickname when one is set and otherwise the lock's name;
        // StartApplication.getLock() must already hold a lock here.
        String lockName = (StartApplication.getLock().getNickName() == null) ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.settings_others), lockName);

        progressDialog = new ProgressDialog(SettingsMiscActivity.this);
        // Not cancelable: the reset callback dismisses it and finishes this screen, and the dialog
        // stays up until then.
        progressDialog.setCancelable(false);

        leManager = LEManagerImpl.getInstance();

        Button bleResetBtn = findViewById(R.id.activity_settings_misc_ble_reset_btn);
        bleResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // positiveClick ignores the tag, so the "BLE_RESET" tag passed here is not what
                // selects the reset; any positive answer reported to this activity starts it.
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                        SettingsMiscActivity.this.getString(R.string.ble_reset),
                        SettingsMiscActivity.this.getString(R.string.ble_reset_dialog_txt),
                        SettingsMiscActivity.this.getString(R.string.execute),
                        SettingsMiscActivity.this.getString(R.string.cancel),
                        null,
                        "BLE_RESET",
                        null);
                ShowDialogHelper.showDialog(alertDialogFragment,
                        SettingsMiscActivity.this, "TAG_BLE_RESET");
            }
        });


        Button btnConfNoti = findViewById(R.id.activity_settings_misc_configure_notifications_btn);
        // The button is made visible only on API 26 (O) and up, because the click handler uses
        // ACTION_APP_NOTIFICATION_SETTINGS, which exists only from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnConfNoti.setVisibility(View.VISIBLE);
        }
        btnConfNoti.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.O)
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        });

        Button btnStartSendLogActivity = findViewById(R.id.activity_settings_misc_send_logs_btn);
        // The stored flag defaults to false, so the send-logs button is shown only once debug mode
        // has been switched on; the switch listener keeps it in sync afterwards.
        if (sharedPreferencesManager.load("DEBUG_MODE", false)) {
            btnStartSendLogActivity.setVisibility(View.VISIBLE);
        }
        btnStartSendLogActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsMiscActivity.this, SendLogsActivity.class));
            }
        });

        final Switch swDebugMode = findViewById(R.id.activity_settings_misc_debug_mode_sw);
        // The checked state is set before the listener is attached, so restoring it does not save
        // the flag again or restart the service.
        swDebugMode.setChecked(sharedPreferencesManager.load("DEBUG_MODE", false));
        swDebugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPreferencesManager.save("DEBUG_MODE", isChecked);
                // Switching off deletes the collected logs and hides the send-logs button;
                // switching on only shows the button again.
                if (!isChecked) {
                    clearLogDir();
                    btnStartSendLogActivity.setVisibility(View.GONE);
                } else {
                    btnStartSendLogActivity.setVisibility(View.VISIBLE);
                }
                // Every toggle, in either direction, stops and then starts LEService.
                stopService(new Intent(SettingsMiscActivity.this, LEService.class));
                startService(new Intent(SettingsMiscActivity.this, LEService.class));
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed() already finishes this screen; the settings menu is then started
        // explicitly rather than relying on the back stack.
        startActivity(new Intent(SettingsMiscActivity.this, SettingsMenuActivity.class));
        finish();
    }

    @Override
    public void positiveClick(String tag) {
        progressDialog.setMessage(getString(R.string.ble_reseted));
        progressDialog.show();
        // The listener acts on any ResetEvent, so a reset that reports progress more than once
        // would dismiss, start HomeActivity and finish again on each event.
        leManager.resetBleStack(new ResetListener() {
            @Override
            public void onEvent(ResetEvent e) {
                // Any reset event, whatever its type, closes the progress and returns to the home
                // screen.
                progressDialog.dismiss();
                SettingsMiscActivity.this.startActivity(new Intent(SettingsMiscActivity.this, HomeActivity.class));
                SettingsMiscActivity.this.finish();
            }
        });
    }

    @Override
    public void negativeClick(String tag) {

    }

    @Override
    public void onComplete(String tag, Bundle data) {

    }

    private void clearLogDir() {
        try {
            // Only the direct children of files/logs are deleted and each delete result is
            // ignored; File.delete fails on a non-empty subdirectory. If dir.list() returns null
            // after an I/O error, the loop throws a NullPointerException, which is caught and
            // logged.
            File dir = new File(this.getFilesDir() + "/logs");
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "clearLogDir: dir contains no files");
        }
    }
}

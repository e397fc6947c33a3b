/*
 * Settings menu screen. The toolbar shows the current lock's nickname, or its name if there is
 * none, and each tapped menu item opens its own settings screen and finishes this one. With no
 * device from StartApplication.getDevice(), the view switches to a "not set up" layout whose
 * button leads to SetUpActivity. On API 31 and up that button first checks BLUETOOTH_CONNECT and
 * BLUETOOTH_SCAN: it shows a denial dialog or requests them through a launcher whose callback
 * either starts setup or shows the same dialog. The view listener is registered in onCreate and
 * onRestart and unregistered in onStop, and back always goes to HomeActivity.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.settings.alarm.SettingsAlarmActivity;
import de.talrolor.haveltec.ilockit.screens.settings.automode.SettingsAutomodeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization.SettingsBatteryOptimizationActivity;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.SettingsKeyFobActivity;
import de.talrolor.haveltec.ilockit.screens.settings.misc.SettingsMiscActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sharing.SettingsSharingActivity;
import de.talrolor.haveltec.ilockit.screens.settings.sounds.SettingsSoundsActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SettingsMenuActivity extends BaseNavDrawerActivity implements SettingsMenuViewMvc.Listener {

    private final static String LOG_TAG = SettingsMenuActivity.class.getName();
    private SettingsMenuViewMvc settingsMenuViewMvc;

    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. The callback gets a map from permission to grant result, and any
     * false value leads to the alert. For example, {CONNECT=true, SCAN=false} shows the denial
     * dialog.
     */
    private final ActivityResultLauncher<String[]> requestBluetoothPermissionsOnStartSetupClickedLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
                if(!isGranted.containsValue(false)){
                    // All BT permissions are granted by user
                    startSetUpClicked();
                } else {
                    Log.e(LOG_TAG, "Permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN denied by user!");
                    showBTPermissionDenialAlert();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.setActivity(this);

        // Built with a null parent. Its root view is attached by setContentView below, after hide
        // may already have switched it to the no-setup layout.
        settingsMenuViewMvc = new SettingsMenuViewMvcImpl(LayoutInflater.from(this), null);
        settingsMenuViewMvc.registerListener(this);
        // The nickname is preferred, and the name is used only when the nickname is null, so an
        // empty nickname still wins. A lock must be available here.
        String name = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.title_activity_settings_menu), name);

        if(StartApplication.getDevice() == null) {
            hide();
        }
        setContentView(settingsMenuViewMvc.getRootView());
    }

    private void hide() {
        settingsMenuViewMvc.showNoILockItSetUpLayout();
    }

    private void showBTPermissionDenialAlert() {
        // The same dialog serves both the rationale case and a denial reported by the launcher. It
        // has only an OK button and is shown under the tag "ACTIVITY_TAG_HOME".
        ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.dialog_permission_bluetooth_denied_title),
                        getString(R.string.dialog_permission_bluetooth_denied_msg),
                        getString(R.string.sb_ok),
                        null,
                        null,
                        "",
                        null),
                this, "ACTIVITY_TAG_HOME");
    }

    private void startSetUpClicked() {
        Intent intent = new Intent(this, SetUpActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the current task, including this menu, so setup
        // starts as the root of a fresh task and back from it does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the lock name on every resume, so the toolbar reflects the lock current at that
        // moment.
        setUpLayout();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onCreate does the first registration, so the re-registration is needed only when coming
        // back from onStop, which happens through onRestart.
        settingsMenuViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        settingsMenuViewMvc.unregisterListener(this);
    }

    public void setUpLayout() {
        String name = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.title_activity_settings_menu), name);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        setUpLayout();
    }

    @Override
    public void onBackPressed() {
        // Always opens HomeActivity and finishes this menu instead of popping the back stack.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActionUp(SettingsMenuItem item) {
        // Each listed item opens one screen and finishes this menu; any other item does nothing.
        // AUTOMATIC_RECONNECT leads to the battery optimization screen.
        switch (item) {
            case MY_I_LOCK_IT:
                Intent myILockIt = new Intent(this, SettingsMyILockItActivity.class);
                startActivity(myILockIt);
                finish();
                break;
            case AUTOMATIC_RECONNECT:
                Intent batteryOptimization = new Intent(this, SettingsBatteryOptimizationActivity.class);
                startActivity(batteryOptimization);
                finish();
                break;
            case AUTOMATIC_CONTROLL:
                Intent autoMode = new Intent(this, SettingsAutomodeActivity.class);
                startActivity(autoMode);
                finish();
                break;
            case SECURITY:
                Intent alarm = new Intent(this, SettingsAlarmActivity.class);
                startActivity(alarm);
                finish();
                break;
            case SHARING:
                Intent share = new Intent(this, SettingsSharingActivity.class);
                startActivity(share);
                finish();
                break;
            case KEY_FOB:
                Intent keyFob = new Intent(this, SettingsKeyFobActivity.class);
                startActivity(keyFob);
                finish();
                break;
            case SOUNDS:
                Intent sounds = new Intent(this, SettingsSoundsActivity.class);
                startActivity(sounds);
                finish();
                break;
            case OTHERS:
                Intent misc = new Intent(this, SettingsMiscActivity.class);
                startActivity(misc);
                finish();
                break;
        }
    }

    @Override
    public void onGoToILockItSetUpClicked() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31 (S), so
        // older devices start setup directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if ((ContextCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                // Both BT permissions are already granted
                startSetUpClicked();
            } else { // Permission are not granted request permission
                // A rationale flag means the user denied before. In that case the dialog is shown
                // without requesting again, and a request is made only when neither flag is set.
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                    // Permission was denied before, show the denial alert
                    Log.d(LOG_TAG, "onGoToILockItSetUpClicked: should show rational.");
                    showBTPermissionDenialAlert();
                } else {
                    // You can directly ask for the permission.
                    Log.d(LOG_TAG, "onGoToILockItSetUpClicked: Request permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN!");
                    // The grant result is delivered to the launcher callback declared in the field
                    // above.
                    requestBluetoothPermissionsOnStartSetupClickedLauncher.launch(Permissions.BLUETOOTH_RUNTIME_PERMISSIONS.toArray(new String[0]));
                }
            }
        } else {
            startSetUpClicked();
        }
    }
}

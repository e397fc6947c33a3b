/*
 * Home screen controller that ties the shared Bluetooth lock objects to HomeViewMvc. onCreate
 * follows one of three start paths: load the stored lock from the database, resume a lock handed
 * over by the setup, or reconnect the current lock. Between onStart and onStop it listens to the
 * device, the connection state, the no-bond manager, the app model and GPS subscription updates.
 * These events write battery level and lock state into the app's Lock and redraw through
 * setUpLayout or the show helpers. User taps go the other way and write open, close or
 * do-not-disturb commands to the lock, using the bond or no-bond protocol as the lock requires.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.DiscoveryListener;
import com.idevicesinc.sweetblue.ReadWriteListener;
import com.idevicesinc.sweetblue.ScanFilter;
import com.idevicesinc.sweetblue.ScanOptions;
import com.idevicesinc.sweetblue.utils.BleSetupHelper;
import com.idevicesinc.sweetblue.utils.Interval;
import com.idevicesinc.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.firebase.MessagingService;
import de.talrolor.haveltec.ilockit.helper.GpsSubscriptionLicenseHelper;
import de.talrolor.haveltec.ilockit.helper.LockUtil;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.map.MapDialogFragment;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.NBReauthenticationActivity;
import de.talrolor.haveltec.ilockit.screens.rating.RatingDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

import org.threeten.bp.ZonedDateTime;

/**
 * Home screen: shows the current lock with its connection state, lock state and battery, and
 * opens and closes it. Without a lock it offers the setup. While the app still holds the
 * placeholder lock, the stored current lock is loaded first.
 */
public class HomeActivity extends BaseNavDrawerActivity implements HomeViewMvc.Listener,
        LEDevice.Listener, LEDevice.LESubscribeListener, LEDevice.ProgressListener, LEDeviceState.Listener,
        NoBondManager.Listener, StartApplication.ServiceLoadedModelListener,
        MessagingService.GpsSubscriptionUpdateListener {

    private static final String LOG_TAG = HomeActivity.class.getName();

    // Bond locks take the lock state byte, no-bond locks the LOCK_ACTION payload (Commands).
    private static final byte BOND_OPEN = 0;
    /**
     * OPENS is sent as 0 to a bond lock and as 11 to a no-bond lock, CLOSES as 1 and 10.
     */
    private static final byte BOND_CLOSE = 1;
    private static final byte NO_BOND_OPEN = 11;
    private static final byte NO_BOND_CLOSE = 10;

    // The rating dialog is offered after this many lock state changes, at most once per interval.
    private static final int RATING_LOCKSTATE_COUNT = 20;
    /**
     * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000, computed in long
     * arithmetic from the first factor on.
     */
    private static final long RATING_CHECK_INTERVAL = 14L * 24 * 60 * 60 * 1000;

    /**
     * Map item of the options menu. MapDialogFragment disables it while the map shows and enables
     * it again when it closes.
     */
    public MenuItem item;
    /**
     * Do-not-disturb item of the options menu; it is set in onCreateOptionsMenu and stays null
     * until the menu is first built.
     */
    private MenuItem dndItem;

    /**
     * The managers and the device below come from getInstance in onCreate and are shared with the
     * rest of the app; this screen only registers and unregisters itself with them.
     */
    private HomeViewMvc homeViewMvc;
    private SharedPreferencesManager sharedPreferencesManager;
    private LEManager leManager;
    private LEDeviceImpl leDevice;
    private NoBondManager noBondManager;

    /**
     * Registered in a field initializer, because registerForActivityResult must run before the
     * activity is started.
     */
    private final ActivityResultLauncher<String[]> requestBluetoothPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
                // The setup starts only if every requested permission was granted; a single denial
                // shows the info dialog instead.
                if (!isGranted.containsValue(false)) {
                    startSetUp();
                } else {
                    Log.e(LOG_TAG, "Permission BLUETOOTH_CONNECT or BLUETOOTH_SCAN denied by user!");
                    // No negative text is passed, so the dialog has only the OK button and serves
                    // as a notice.
                    ShowDialogHelper.showDialog(AlertDialogFragment.newInstance(getString(R.string.dialog_permission_bluetooth_denied_title),
                                    getString(R.string.dialog_permission_bluetooth_denied_msg),
                                    getString(R.string.sb_ok),
                                    null,
                                    null,
                                    "",
                                    null),
                            this, "ACTIVITY_TAG_HOME");
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        noBondManager = NoBondManagerImpl.getInstance();

        // The view is inflated with no parent container and then becomes the content of the drawer
        // shell below.
        homeViewMvc = new HomeViewMvcImpl(LayoutInflater.from(this), null);
        homeViewMvc.registerListener(this);
        homeViewMvc.setLottieAnimationView(R.raw.home_lock_animation);
        setContentView(homeViewMvc.getRootView());

        // A recreated activity gets its dialogs back from the fragment manager.
        if (savedInstanceState == null) {
            // A new launch can carry a push message to show; a recreated activity would otherwise
            // show it a second time.
            showFirebaseAdDialog(getIntent());
        }

        // The three start paths are exclusive: a placeholder lock is loaded from the database; a
        // lock handed over by the setup is resumed; otherwise a reconnect starts only if a device
        // exists and is not yet connected, counting an unauthenticated no-bond lock as not
        // connected.
        if (Lock.isSupposedInDefaultState(StartApplication.getLock())) {
            loadStoredLock();
        } else if (getIntent().getBooleanExtra("SET_UP_FINISH_TO_HOME", false)) {
            // The setup removed the device's state listener; the lock is still connected.
            leDevice.init();
            // Restarted with the current lock's settings so the service serves the lock that was
            // just set up.
            restartLEService(StartApplication.getSettings());
            // The lock is still connected, so its battery level and lock state can be read at
            // once.
            requestLockData();
        } else if (StartApplication.getDevice() != null && !isConnected()) {
            connectCurrentLock();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls in this activity see the newest intent's extras.
        setIntent(intent);
        // There is no saved-state check here, because each new intent can bring a new message.
        showFirebaseAdDialog(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are added here and removed in onStop, so events reach this screen only while
        // it is visible; setUpLayout then catches up on changes made while it was stopped.
        leDevice.registerListener(this);
        leDevice.registerLESubscribeListener(this);
        leDevice.registerProgressListener(this);
        LEDeviceState.getInstance().registerListener(this);
        noBondManager.registerListener(this);
        StartApplication.registerListener(this);
        MessagingService.registerSubscriptionUpdateListener(this);
        // Runs after the registrations above, so an event arriving after this redraw is still
        // received.
        setUpLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        leDevice.unregisterListener(this);
        leDevice.unregisterLESubscribeListener(this);
        leDevice.unregisterProgressListener(this);
        LEDeviceState.getInstance().unregisterListener(this);
        noBondManager.unregisterListener(this);
        StartApplication.unregisterListener(this);
        MessagingService.unregisterSubscriptionUpdateListener();
    }

    /**
     * Shows the current lock: name, battery, licence warning and connection and lock state, or the
     * setup button when no lock is set up.
     */
    public void setUpLayout() {
        Lock lock = StartApplication.getLock();
        // A placeholder lock or a missing device both count as no lock: only the setup button is
        // shown and the lock controls are hidden.
        if (Lock.isSupposedInDefaultState(lock) || StartApplication.getDevice() == null) {
            setToolbarText(getString(R.string.home), null);
            homeViewMvc.setLockName("");
            homeViewMvc.setInitVisibility(View.VISIBLE);
            homeViewMvc.setLockControlVisibility(View.INVISIBLE);
            homeViewMvc.setUndefinedStateVisibility(View.INVISIBLE);
            homeViewMvc.setReconnectVisibility(View.INVISIBLE);
            homeViewMvc.setConnectionStateVisibility(View.INVISIBLE);
            homeViewMvc.setBatteryLevel(Lock.UNKNOWN_BATTERY_LEVEL);
            homeViewMvc.setTrackingLicenseWarningIsVisible(false);
        } else {
            // A nickname, when set, is shown instead of the device name in both the toolbar and
            // the view.
            String name = lock.getNickName() == null ? lock.getName() : lock.getNickName();
            setToolbarText(getString(R.string.home), name);
            homeViewMvc.setLockName(name);
            homeViewMvc.setInitVisibility(View.GONE);
            homeViewMvc.setBatteryLevel(lock.getBatteryLevel());
            // Only GPS locks can show the warning, and only when their licence is not valid at
            // this moment.
            homeViewMvc.setTrackingLicenseWarningIsVisible(lock.isGPS()
                    && !GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, ZonedDateTime.now()));
            if (isConnected()) {
                showLockState();
            } else {
                showDisconnected();
            }
        }
        // Rebuilds the options menu so the map and do-not-disturb items follow whether a lock now
        // exists.
        invalidateOptionsMenu();
    }

    /**
     * Loads the stored current lock into the app, then connects to it.
     */
    private void loadStoredLock() {
        // The database result arrives in onComplete with the lock, its settings and its key fob.
        new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
            @Override
            public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                // The lock goes to the manager, the device wrapper is initialised and the service
                // restarted before setUpLayout and connectCurrentLock, which both work with the
                // lock now in the app.
                if (lock != null && !Lock.isSupposedInDefaultState(lock)) {
                    leManager.init(getApplicationContext());
                    leManager.setDevice(lock, settings, keyFob);
                    leDevice.init();
                    restartLEService(settings);
                    setUpLayout();
                    connectCurrentLock();
                } else {
                    // Nothing stored, or only the placeholder: the layout shows the setup button
                    // and no connection is tried.
                    setUpLayout();
                }
            }
        }).execute();
    }

    /**
     * The service is restarted so it works with the lock put into the app. It reads its reconnect
     * modes from preferences, which take that lock's settings first, as on a lock switch.
     */
    private void restartLEService(Settings settings) {
        sharedPreferencesManager.save("AUTOMATIC_RECONNECT", settings.isAutomacticReconnect());
        sharedPreferencesManager.save("BATTERY_OPTIMIZATION", settings.isBatteryOptimizing());
        Intent intent = new Intent(this, LEService.class);
        // Stopping first makes the service start anew; a startService call on a running service
        // would only deliver another start command to the existing instance.
        stopService(intent);
        startService(intent);
    }

    /**
     * A GPS lock fetched from the server may carry no real MAC address yet, so it is searched by
     * its name first. Any other lock is reconnected.
     */
    private void connectCurrentLock() {
        // The flag key is the lock name plus a suffix, so each lock has its own flag;
        // scanAfterFetchDeviceFromServerEvent clears it once the lock is found.
        if (StartApplication.getLock().isGPS()
                && sharedPreferencesManager.load(StartApplication.getLock().getName() + "_DEVICE_FETCHED_FROM_SERVER", false)) {
            // The scan starts only if the enabler reports success; otherwise nothing happens and
            // the screen keeps its state.
            BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), this, result -> {
                if (result.getSuccessful()) {
                    // A ten-second scan that acknowledges only devices whose advertised name
                    // equals the lock name exactly; discovery events go to a
                    // DiscoveryEventForwarder built with this activity.
                    leManager.scan(new ScanOptions()
                            .scanFor(Interval.TEN_SECS)
                            .withScanFilter(e -> ScanFilter.Please.acknowledgeIf(StartApplication.getLock().getName().equals(e.name_native())))
                            .withDiscoveryListener(new DiscoveryEventForwarder(this)));
                }
            });
        } else {
            BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), this, result -> {
                if (result.getSuccessful()) {
                    // A no-bond lock that refused the phone while Home was away stays connected:
                    // the handshake runs again, so that the refusal is heard here.
                    if (StartApplication.getLock().isNoBond() && StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                        // Otherwise, and for bond locks, a plain reconnect is started.
                        noBondManager.subscribeServiceChannels();
                    } else {
                        leDevice.reconnect();
                    }
                }
            });
        }
    }

    /**
     * The lock fetched from the server was found by its name: its MAC address is taken over and
     * the lock is connected.
     */
    void scanAfterFetchDeviceFromServerEvent(DiscoveryListener.DiscoveryEvent event) {
        // Scanning stops as soon as a device has matched the name.
        leManager.stopAllScanning();
        LockUtil.migrateMacAddressOfCurrentLock(event.macAddress(), leManager);
        // With the flag cleared, the next connectCurrentLock takes the reconnect branch instead of
        // scanning again.
        sharedPreferencesManager.save(StartApplication.getLock().getName() + "_DEVICE_FETCHED_FROM_SERVER", false);
        leDevice.init();
        // The device wrapper is initialised again after the address change and then reconnected.
        leDevice.reconnect();
    }

    /**
     * A bond lock counts as connected when its device is; a no-bond lock also needs a finished
     * authentication. Example: a connected no-bond lock before the handshake returns false, so
     * onConnected shows the connecting state.
     */
    private boolean isConnected() {
        if (StartApplication.getDevice() == null || !StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
            return false;
        }
        return !StartApplication.getLock().isNoBond() || noBondManager.isAuthenticated();
    }

    private void showDisconnected() {
        homeViewMvc.setConnectionState(HomeStates.DISCONNECTED);
        homeViewMvc.setLockControlVisibility(View.INVISIBLE);
        homeViewMvc.setUndefinedStateVisibility(View.INVISIBLE);
        // The disconnected and connecting states share the reconnect area; they differ in the text
        // and in the flag passed with it, true here and false while connecting.
        homeViewMvc.setReconnectText(getString(R.string.home_activity_reconnect), true);
        homeViewMvc.setReconnectVisibility(View.VISIBLE);
        // The animation keeps showing the last known lock state while disconnected.
        showLottieLockState();
    }

    private void showConnecting() {
        homeViewMvc.setConnectionState(HomeStates.INITIALIZING);
        homeViewMvc.setLockControlVisibility(View.INVISIBLE);
        homeViewMvc.setUndefinedStateVisibility(View.INVISIBLE);
        homeViewMvc.setReconnectText(getString(R.string.progress_connect), false);
        homeViewMvc.setReconnectVisibility(View.VISIBLE);
    }

    /**
     * Lock state 1 is closed and offers opening; any other state offers closing.
     */
    private void showLockState() {
        homeViewMvc.setConnectionState(HomeStates.CONNECTED);
        homeViewMvc.setReconnectVisibility(View.INVISIBLE);
        homeViewMvc.setLockControlVisibility(View.VISIBLE);
        if (StartApplication.getLock().getLockState() == 1) {
            homeViewMvc.setLockControlText(getString(R.string.open), true);
        } else {
            homeViewMvc.setLockControlText(getString(R.string.home_activity_close_lock), true);
        }
        showLottieLockState();
    }

    /**
     * The animation's first half closes the lock and its second half opens it, so the open lock
     * rests at 0 and the closed one at 0.5.
     */
    private void showLottieLockState() {
        if (StartApplication.getLock().getLockState() == 1) {
            homeViewMvc.setLottieAnimationProgress(0.5f, 1f);
        } else {
            homeViewMvc.setLottieAnimationProgress(0f, 0.5f);
        }
    }

    /**
     * After a lock error the state is unknown: the user chooses whether to open or close.
     */
    private void showUndefinedState() {
        // The animation is paused where it stands, because the lock's position is not known.
        homeViewMvc.pauseLottieAnimation();
        homeViewMvc.setLockControlVisibility(View.INVISIBLE);
        homeViewMvc.setUndefinedStateVisibility(View.VISIBLE);
    }

    /**
     * Asks the lock for its battery level and lock state; the answers come to this screen's
     * listeners.
     */
    private void requestLockData() {
        if (StartApplication.getLock().isNoBond()) {
            // The header is the lock's stored auth id decoded from Base64 with one more byte
            // appended, so a 16-byte id gives a 17-byte header; both requests share it.
            byte[] header = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18});
            // The two requests are written back to back, and their answers arrive in
            // onNotifyUserInputOutput.
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(header, Commands.REQUEST_BATTERY_LEVEL));
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(header, Commands.REQUEST_LOCK_STATE));
        } else {
            // Bond locks are read directly, and the answers arrive in onSuccess, told apart by
            // characteristic UUID.
            leDevice.read(Uuids.BATTERY_LEVEL);
            leDevice.read(Constants.SERVICE, Constants.LOCKSTATE);
        }
    }

    /**
     * Sends open or close to the lock. The lock answers with its new state, which ends the
     * animation; a failed write shows the state from before.
     */
    private void sendLockOperation(LockOperations operation) {
        // The animation starts before the write, so the user sees the action at once.
        homeViewMvc.startLockAnimation(operation);
        // A listener for this one write: onSuccess does nothing, because a confirmed write does
        // not end the animation.
        LEDevice.Listener writeListener = new LEDevice.Listener() {
            @Override
            public void onSuccess(ReadWriteListener.ReadWriteEvent event) {
            }

            @Override
            public void onFailed(ReadWriteListener.Status status) {
                Log.e(LOG_TAG, "sendLockOperation: " + status);
                homeViewMvc.pauseLottieAnimation();
                // setUpLayout redraws from the stored lock state, which the failed write left as
                // it was.
                setUpLayout();
            }
        };
        if (StartApplication.getLock().isNoBond()) {
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                    noBondManager.createLockAction(operation == LockOperations.OPENS ? NO_BOND_OPEN : NO_BOND_CLOSE), writeListener);
        } else {
            leDevice.write(Constants.SERVICE, Constants.LOCKSTATE,
                    new byte[]{operation == LockOperations.OPENS ? BOND_OPEN : BOND_CLOSE}, writeListener);
        }
    }

    /**
     * The single path for a confirmed change of state: store it, redraw, count it toward the
     * rating. Answers to requestLockData go through onSuccess and onNotifyUserInputOutput instead
     * and are not counted.
     */
    private void onLockStateReported(int lockState) {
        StartApplication.getLock().setLockState(lockState);
        showLockState();
        countLockstateAndCheckRating();
    }

    /**
     * Counts the lock state changes. After enough of them the rating dialog is offered, unless the
     * user rated already or chose "later" within the interval.
     */
    private void countLockstateAndCheckRating() {
        // The counter is kept in preferences across launches; trace: a stored 19 becomes 20 and
        // reaches the threshold.
        int counter = sharedPreferencesManager.load("LOCKSTATE_COUNTER", 0) + 1;
        sharedPreferencesManager.save("LOCKSTATE_COUNTER", counter);
        // Trace: counter 20, never rated, last check 15 days ago and no rating dialog showing
        // leads to a reset and the dialog. LAST_RATING_CHECK is not written here; with nothing
        // stored it loads as 0, so the interval test passes.
        if (counter >= RATING_LOCKSTATE_COUNT
                && !sharedPreferencesManager.load("HAS_RATED", false)
                && System.currentTimeMillis() - sharedPreferencesManager.load("LAST_RATING_CHECK", 0L) >= RATING_CHECK_INTERVAL
                && getSupportFragmentManager().findFragmentByTag("TAG_RATING") == null) {
            // The reset happens only when the dialog is shown; if a condition fails, the counter
            // goes on growing past 20 and the next change that meets every condition shows it.
            sharedPreferencesManager.save("LOCKSTATE_COUNTER", 0);
            ShowDialogHelper.showDialog(new RatingDialogFragment(), this, "TAG_RATING");
        }
    }

    private void showFirebaseAdDialog(Intent intent) {
        // Needs the flag and either a message or an image; a link alone does not open the dialog.
        if (intent.getBooleanExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", false)
                && (intent.getStringExtra("dialogMessage") != null || intent.getStringExtra("imageUrl") != null)) {
            ShowDialogHelper.showDialog(FirebaseAdDialogFragment.newInstance(intent.getStringExtra("imageUrl"),
                    intent.getStringExtra("buttonText"), intent.getStringExtra("buttonUrl"),
                    intent.getStringExtra("dialogMessage")), this, "TAG_FIREBASE_AD");
        }
    }

    private void startSetUp() {
        Intent intent = new Intent(this, SetUpActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the setup the only activity of a fresh task, so
        // Back does not lead here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showToast(int text) {
        ToastHelper.makeToast(this, getString(text), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        // After a lock switch the whole screen is redrawn for the new lock.
        setUpLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        dndItem = menu.findItem(R.id.menu_home_do_not_disturb);
        item = menu.findItem(R.id.menu_home_map);
        // The same no-lock test as in setUpLayout: without a lock neither item is shown.
        boolean hasLock = !Lock.isSupposedInDefaultState(StartApplication.getLock()) && StartApplication.getDevice() != null;
        dndItem.setVisible(hasLock);
        item.setVisible(hasLock);
        // While a map dialog exists, for example after a recreation, the item stays disabled.
        item.setEnabled(getSupportFragmentManager().findFragmentByTag("TAG_MAP") == null);
        // Runs each time the menu is built, so the item follows the lock's stored mode.
        homeViewMvc.setItemDoNotDisturbMode(StartApplication.getLock().isDoNotDisturbModeActivated(), dndItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_home_do_not_disturb) {
            toggleDoNotDisturbMode(menuItem);
            return true;
        } else if (menuItem.getItemId() == R.id.menu_home_map) {
            // Disabled before the dialog is shown, so a second tap cannot open a second map.
            item.setEnabled(false);
            ShowDialogHelper.showDialog(new MapDialogFragment(), this, "TAG_MAP");
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Do-not-disturb is written to the lock, so it needs a connection.
     */
    private void toggleDoNotDisturbMode(MenuItem menuItem) {
        if (!isConnected()) {
            showToast(R.string.snackbar_settings_not_connected_text);
            return;
        }
        // The new mode is the opposite of the lock's stored mode.
        boolean activate = !StartApplication.getLock().isDoNotDisturbModeActivated();
        if (StartApplication.getLock().isNoBond()) {
            if (activate) {
                noBondManager.activateDoNotDisturbMode();
            } else {
                noBondManager.deactivateDoNotDisturbMode();
            }
        } else {
            if (activate) {
                leDevice.activateDoNotDisturbMode();
            } else {
                leDevice.deactivateDoNotDisturbMode();
            }
        }
        // The item is set from the lock's stored mode; for no-bond locks WRITE_SUCCESS also
        // rebuilds the menu, which sets the item again from that mode.
        homeViewMvc.setItemDoNotDisturbMode(StartApplication.getLock().isDoNotDisturbModeActivated(), menuItem);
    }

    // ---------------------------------------------------------------------------------------------
    // HomeViewMvc.Listener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onReconnectClicked() {
        // The same path as at start: a GPS lock still flagged as fetched from the server is
        // scanned for, other locks are reconnected.
        connectCurrentLock();
    }

    /**
     * The button offers closing while the lock is open, and opening otherwise.
     */
    @Override
    public void onLockControlClicked() {
        // checkLockState decides the direction from what the view shows, not from the stored lock.
        sendLockOperation(homeViewMvc.checkLockState() ? LockOperations.CLOSES : LockOperations.OPENS);
    }

    @Override
    public void onStartSetUpClicked() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions from Android 12 (S) on.
        if (Utils.isAndroidSOrHigher()
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            // Asks for the full set in Permissions; the setup then starts from the launcher
            // callback, only if all were granted.
            requestBluetoothPermissionsLauncher.launch(Permissions.BLUETOOTH_RUNTIME_PERMISSIONS.toArray(new String[0]));
        } else {
            startSetUp();
        }
    }

    @Override
    public void onUndefinedClicked(LockOperations operation) {
        // The user picked the direction on the controls shown for an unknown state.
        sendLockOperation(operation);
    }

    // ---------------------------------------------------------------------------------------------
    // Lock state, progress and connection of bond locks
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent event) {
        // The battery answer updates both the stored lock and the display.
        if (Uuids.BATTERY_LEVEL.equals(event.charUuid())) {
            StartApplication.getLock().setBatteryLevel(event.data_int(true));
            homeViewMvc.setBatteryLevel(event.data_int(true));
        } else if (Constants.LOCKSTATE.equals(event.charUuid()) && (event.data_byte() == 0 || event.data_byte() == 1)) {
            StartApplication.getLock().setLockState(event.data_byte());
            // The state is stored in any case but drawn only while connected, so a disconnected
            // screen keeps its layout.
            if (isConnected()) {
                showLockState();
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Read failures are only logged; the screen keeps its last state.
        Log.w(LOG_TAG, "onFailed: " + status);
    }

    @Override
    public void onLockStateChanged(Lockstates lockstate) {
        // LOCKED is stored as 1 and UNLOCKED as 0, the values showLockState reads; any other value
        // shows the open and close choice.
        switch (lockstate) {
            case LOCKED:
                onLockStateReported(1);
                break;
            case UNLOCKED:
                onLockStateReported(0);
                break;
            default:
                showUndefinedState();
                break;
        }
    }

    @Override
    public void onProgressStart() {
        showConnecting();
    }

    @Override
    public void onProgressStop(boolean showNotification) {
        // When the connection failed, showNotification decides whether a toast is shown as well.
        if (isConnected()) {
            showLockState();
        } else {
            showDisconnected();
            if (showNotification) {
                showToast(R.string.home_activity_connection_failed);
            }
        }
    }

    @Override
    public void onConnected() {
        // A no-bond lock is usable only once it is authenticated.
        if (isConnected()) {
            // Connected and, for a no-bond lock, authenticated: the lock controls are shown.
            showLockState();
        } else {
            showConnecting();
        }
    }

    @Override
    public void onDisconnected() {
        showDisconnected();
    }

    @Override
    public void onReconnectLongTerm() {
        // Both reconnect modes show the same connecting state.
        showConnecting();
    }

    @Override
    public void onReconnectShortTerm() {
        showConnecting();
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onExitReconnectingLongTerm() {
        // Leaving the long-term reconnect while connected keeps the current view.
        if (!isConnected()) {
            showDisconnected();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // No-bond locks
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        switch (status) {
            case AUTHENTICATION_SUCCESSFUL:
            case BONDING_COMPLETED:
                // After authentication nothing is known about the lock yet, so battery and state
                // are asked for at once.
                showLockState();
                requestLockData();
                break;
            case OPEN:
                onLockStateReported(0);
                break;
            case CLOSED:
                onLockStateReported(1);
                break;
            case LOCKSTATE_UNDEFINED:
            case ERROR_BLOCK_LOCK_WHILE_CLOSING:
            case ERROR_BLOCK_LOCK_WHILE_OPENING:
            case ERROR_LOCK_MOVE_WHILE_CLOSING:
                showUndefinedState();
                break;
            case ERROR_TIMEOUT:
                // After a timeout the animation stops and setUpLayout redraws from the stored
                // state before the toast.
                homeViewMvc.pauseLottieAnimation();
                setUpLayout();
                showToast(R.string.toast_error_time_out);
                break;
            case WRITE_SUCCESS:
                // do-not-disturb may have changed
                invalidateOptionsMenu();
                // Other statuses leave the screen as it is.
                break;
            case AUTHENTICATION_FAILED:
            case ERROR_AUTHENTICATION_FAILED:
            case ERROR_WRONG_AUTH_ID:
                // the lock no longer knows the phone's key: pair again
                startActivity(new Intent(this, NBReauthenticationActivity.class));
                // finish takes Home out of the back stack, so Back does not return to this screen.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Lock state 11 is open (Commands.REQUEST_LOCK_STATE).
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {
        switch (command) {
            case BATTERY_LEVEL:
                // data[0] is a signed byte and is stored as given.
                StartApplication.getLock().setBatteryLevel(data[0]);
                homeViewMvc.setBatteryLevel(data[0]);
                break;
            case LOCK_STATE:
                // 11 becomes open (0); any other value counts as closed (1), so 10 becomes 1.
                StartApplication.getLock().setLockState(data[0] == NO_BOND_OPEN ? 0 : 1);
                if (isConnected()) {
                    showLockState();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {
    }

    // ---------------------------------------------------------------------------------------------
    // Data model and GPS subscription
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onModelLoadedCompleted(boolean isSuccess) {
        // The model has just been loaded or has failed to load, so the screen is redrawn from
        // scratch in both cases.
        setUpLayout();
    }

    @Override
    public void onGpsSubscriptionUpdated(Lock lock) {
        // A subscription update can change the licence warning, so the whole screen is redrawn.
        setUpLayout();
    }
}

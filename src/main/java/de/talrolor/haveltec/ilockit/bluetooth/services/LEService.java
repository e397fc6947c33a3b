/*
 * Runs as an Android started service that keeps a Bluetooth LE lock connection alive while the app
 * is in the background. onCreate resets the background flags in preferences, builds the service
 * notification, fetches and initializes the singleton LE manager, device and no-bond manager, and
 * registers for app lifecycle events. Each start intent passes through onStartCommand, which may
 * first reload the lock from the database, then routes by preference. Battery optimization mode
 * dispatches the intent's action, such as scan, connect or clear notification. Automatic reconnect
 * mode registers a step detector or accelerometer listener whose movement triggers reconnects.
 * Device, manager and lifecycle callbacks re-enter the service by sending it new action intents,
 * and they share isAppInBackground and the fields that initManagers sets, which must be set before
 * any callback uses them.
 */
package de.talrolor.haveltec.ilockit.bluetooth.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Logging;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

/**
 * One instance receives device connection events, app foreground and background changes, BLE
 * manager state changes and sensor samples. Registration happens in onCreate, initManagers and
 * stepSensorSetUp, and onDestroy unregisters each of them.
 */
public class LEService extends Service
        implements LEDeviceState.Listener,
                    StartApplication.LifecycleListener,
                    LEManager.Listener, SensorEventListener
{

    private static final String TAG = LEService.class.getName();

    /**
     * The action strings below travel as Intent actions, including those sent by startNewCommand.
     * batteryOptimizingSetUp switches on all of them, while stepSensorSetUp only acts on
     * ACTION_INTENT_STOP_SERVICE.
     */
    public static final String ACTION_INTENT_SCAN_FOR_DEVICE
                            = "ACTION_SCAN_FOR_DEVICE";

    public static final String ACTION_INTENT_CONNECT_TO_DISCOVERED_DEVICE
                            = "ACTION_CONNECT_TO_DISCOVERED_DEVICE";

    public static final String ACTION_INTENT_CLEAR_NOTIFICATION
                            = "ACTION_CLEAR_NOTIFICATION";

    public static final String ACTION_INTENT_STOP_SCAN
                            = "ACTION_STOP_SCAN";

    public static final String ACTION_INTENT_INIT_LE
                            = "ACTION_INIT_BLE";

    public static final String ACTION_INTENT_INIT_LE_AND_RESTART_SCAN
                            = "ACTION_INIT_BLE_AND_RESTART_SCAN";

    public static final String ACTION_INTENT_REFRESH
                            = "ACTION_REFRESH";

    public static final String ACTION_INTENT_STOP_SERVICE
                            = "ACTION_STOP_SERVICE";

    // Signals to us, whether first or not!
    private boolean isFirstSensorDataPoint = true;

    // LE
    private LEDevice leDevice;
    /**
     * Assigned by initManagers from shared singletons. onDestroy and the listener callbacks
     * dereference these fields without null checks, so initManagers from onCreate must have run
     * first.
     */
    private LEManager leManager;
    /**
     * Taken from leDevice after its init, so that onDestroy unregisters from the same state object
     * that was registered.
     */
    private LEDeviceState leDeviceState;
    private NoBondManager noBondManager;
    private int scanId;

    // Sensors
    private SensorManager sensorManager;
    // Baseline values
    private float lastValueX = 0;
    private float lastValueY = 0;
    private float lastValueZ = 0;
    // Baseline timestamp
    private long lastTimestamp = 0;

    /**
     * Per-axis difference between the previous processed sample and the current one, recomputed at
     * most once per 10 ms window in onSensorChanged. An absolute value of 2 or more counts as
     * movement.
     */
    private float filteredValueX;
    private float filteredValueY;
    private float filteredValueZ;

    // Number of processed accelerometer samples
    private int count = 0;

    /**
     * Counts the axes that crossed the threshold in the current window. It is reset to 0 as soon
     * as it is positive, so it never carries over into a later window.
     */
    private int movementCounter = 0;
    /**
     * Seeded in onCreate from the process lifecycle and then updated by onAppBackgrounded and
     * onAppForegrounded. It decides whether scans start and whether onStartCommand takes the
     * database path.
     */
    private boolean isAppInBackground = false;

    private SharedPreferencesManager sharedPreferencesManager;
    private Notification notification;

    /**
     * True while loadDbOnStartCommand waits for the database callback. During that time
     * onStartCommand skips the intent's work, and a second load attempt returns at once.
     */
    private boolean retrievingData = false;

    public LEService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "onCreate: ");

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        // Both flags are reset each time the service is created, so a value left over from an
        // earlier run does not report a scan or connect as active.
        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
        sharedPreferencesManager.save("IS_BACKGROUND_CONNECT_RUNNING", false);

        // The notification has to exist before connectToDevice passes it to startForeground.
        // Depending on settings, this call may also put the service in the foreground right away.
        createNotification();


        initManagers();
        ((StartApplication)getApplication()).registerListener(this);
        // The process lifecycle stays at CREATED when no activity is started, which is read here
        // as the app being in the background. STARTED or RESUMED count as foreground.
        this.isAppInBackground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED;

        if (sharedPreferencesManager.load("DEBUG_MODE", false))
        {
            Logging.startLogging(this);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        Log.i(TAG, "onStartCommand: FIRE FIRE FIRE id="+startId);

        Lock lock = StartApplication.getLock();
        // With no lock loaded or a database load pending, the intent's action is dropped, but the
        // return value below is still chosen from preferences.
        if (lock == null || retrievingData)
        {
            Log.w(TAG, "onStartCommand: lock is null or waiting for data!");
        }
        else
        {
            Log.d(TAG, "onStartCommand: working with lock " +
                    "name="+lock.getName()+
                    " id="+lock.getLockId()+
                    " MAC="+lock.getMacAddress());

            // In the foreground the preferences are applied at once, without a database check.
            if (!isAppInBackground)
            {
                Log.d(TAG, "onStartCommand: app not in background");
                executeStartCommand(intent, startId);
            }
            else
            {
                // In the background nothing runs while this flag is still true, and true is also
                // its default when the key is unset.
                boolean isFirstStart = sharedPreferencesManager.load(
                        "FIST_START", true);
                if (!isFirstStart)
                {
                    // if current lock is in default state
                    if (Lock.isSupposedInDefaultState(lock))
                    {
                        Log.d(TAG, "onStartCommand: app in background");
                        Log.d(TAG, "onStartCommand: current lock is supposed to be in default state! " +
                                "Try to load lock data from database.");

                        // The in-memory lock looks like a default, so it is reloaded from the
                        // database, and the database callback then calls executeStartCommand
                        // itself.
                        loadDbOnStartCommand(intent, startId);
                    }
                    else
                    {
                        executeStartCommand(intent, startId);
                    }
                }
            }
        }

        // Either battery optimization or automatic reconnect returns START_STICKY. The two checks
        // are separate but give the same result, and only with neither set does the service stay
        // dead after Android kills it.
        if (sharedPreferencesManager.load("BATTERY_OPTIMIZATION", false))
        {
            // If service gets terminated by Android, it will recreate it
            // and call onStartCommand with null intent.
            return START_STICKY;
        }
        if (sharedPreferencesManager.load("AUTOMATIC_RECONNECT", false))
        {
            // If service gets terminated by Android, it will recreate it
            // and call onStartCommand with null intent.
            return START_STICKY;
        }
        else
        { /* kill it*/
            return START_NOT_STICKY;
        }
    }

    /**
     * Battery optimization takes precedence: with both preferences set, only the action-based
     * setup runs and no sensor listener is registered. With neither set, the intent does nothing.
     */
    private void executeStartCommand(Intent intent, int startId)
    {
        if (sharedPreferencesManager.load("BATTERY_OPTIMIZATION", false))
        {
            Log.d(TAG, "executeStartCommand: intelligent energy saving active, starting batteryOptimizingSetUp");
            batteryOptimizingSetUp(intent, startId);
        }
        else if (sharedPreferencesManager.load("AUTOMATIC_RECONNECT", false))
        {
            Log.d(TAG, "executeStartCommand: starting stepSensorSetUp");
            stepSensorSetUp(intent);
        }
    }


    /**
     * The method is synchronized together with the retrievingData check, so two start commands
     * cannot both begin a load. The flag is cleared on a permission failure and again in the
     * database callback.
     */
    private synchronized void loadDbOnStartCommand(Intent intent, int startId)
    {
        if (retrievingData)return;
        retrievingData = true;
        // On Android S or higher without BLUETOOTH_SCAN permission, no load starts, the model load
        // is reported as failed, and executeStartCommand is not called.
        if  (Utils.isAndroidSOrHigher()
                && ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED)
        {
            Log.e(TAG, "onStartCommand: Bluetooth scan or connect permission not granted!");
            retrievingData = false;
            invokeListenerOnModelLoaded(false);
        }
        else
        {
            DbGetAllForALock.DatabaseListener listener = new DbGetAllForALock.DatabaseListener() {
                @Override
                public void onComplete(Lock lock, Settings settings, KeyFob keyFob)
                {
                    Log.d(TAG, "onComplete: lock=" + lock);
                    // A missing lock or one still in its default state counts as a failed load,
                    // and the manager is left untouched.
                    if (lock == null || Lock.isSupposedInDefaultState(lock))
                    {

                        // if there is no locks or the app is started from default reset, we don't want to do anything.
                        invokeListenerOnModelLoaded(false);
                    }
                    else
                    {
                        // The manager is re-initialized and given the loaded lock, settings and
                        // key fob. createNotification then runs again and rereads
                        // StartApplication.getSettings() to decide on foreground mode.
                        leManager.init(LEService.this);
                        leManager.setDevice(lock, settings, keyFob);
                        createNotification();
                        StartApplication.setIsLoadDataModelTried(true);
                        invokeListenerOnModelLoaded(true);
                    }
                    // The flag is cleared before executeStartCommand, which runs for both outcomes
                    // with the original intent and start id.
                    retrievingData = false;
                    executeStartCommand(intent, startId);
                }
            };
            new DbGetAllForALock(listener).execute();
        }
    }

    /**
     * Stores in StartApplication that a load was tried and whether it succeeded, and then notifies
     * the registered listener only if one is set.
     */
    private void invokeListenerOnModelLoaded(boolean isSuccess) {
        StartApplication.setIsLoadDataModelTried(true);
        StartApplication.setIsLoadDataModelWasSuccess(isSuccess);

        StartApplication.ServiceLoadedModelListener listener = StartApplication.getServiceLoadedModelListener();
        if (listener != null){
            listener.onModelLoadedCompleted(isSuccess);
        }
    }

    /**
     * Oreo and higher take the channel-based path in initForeground, and older versions use the
     * builder without a channel.
     */
    private void createNotification()
    {
        if (Utils.isOreoOrHigher())
        {
            initForeground();
        }
        else
        {
            initForegroundPreOreo();
        }
    }

    private void stepSensorSetUp(Intent intent)
    {
        // A null intent, as Android delivers after a sticky restart, skips the action check.
        if(intent != null && intent.getAction() != null)
        {
            Log.d(TAG, "stepSensorSetUp: action=" + intent.getAction());
            if (intent.getAction().equals(ACTION_INTENT_STOP_SERVICE))
            {
                stopService();
            }
        }

        // Sensor registration runs for every intent that reaches this method, and repeated calls
        // reuse this listener instance.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The step detector is preferred. The accelerometer, at the fastest rate, is the fallback,
        // and onSensorChanged thins its samples to one per 10 ms.
        Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor accelerometerSensor   = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (stepSensor != null)
        {
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.d(TAG, "stepSensorSetup: register stepSensor");
        }
        else if (accelerometerSensor != null)
        {
            Log.d(TAG, "stepSensorSetup: no step sensor found, using accelerometer sensor!");
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        else
        {
            Log.e(TAG, "stepSensorSetUp: cannot find sensor!");
        }
    }


    private void batteryOptimizingSetUp(Intent intent, int startId)
    {
        if (intent != null && intent.getAction() != null)
        {
            Log.d(TAG, "batteryOptimizingSetup: action=" + intent.getAction()
                + " startId: " +startId);

                // An action not listed here matches no case and has no effect.
                switch (intent.getAction())
                {
                    case ACTION_INTENT_CONNECT_TO_DISCOVERED_DEVICE:
                        connectToDevice();
                        break;
                    case ACTION_INTENT_SCAN_FOR_DEVICE:
                        // scanId keeps the start id of the latest scan request.
                        this.scanId = startId;
                        clearNotification();
                        scanForDevice();
                        break;
                    case ACTION_INTENT_CLEAR_NOTIFICATION:
                        clearNotification();
                        break;
                    case ACTION_INTENT_STOP_SCAN:
                        stopScan();
                        break;
                    case ACTION_INTENT_INIT_LE:
                        initManagers();
                        break;
                    // The managers are re-fetched and re-initialized before scanning, so the scan
                    // uses the current singletons.
                    case ACTION_INTENT_INIT_LE_AND_RESTART_SCAN:
                        initManagers();
                        this.scanId = startId;
                        clearNotification();
                        scanForDevice();
                        break;
                    case ACTION_INTENT_REFRESH:
                        refresh();
                        break;
                    case ACTION_INTENT_STOP_SERVICE:
                        stopService();
                        break;
                }
        }
        else
        {
            // start the scanning on service start
            if (StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.DISCONNECTED)&& isAppInBackground) {
                // With a null intent or no action, such as after a sticky restart, a scan starts
                // only when a device is known, disconnected, and the app is in the background.
                scanForDevice();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved: ");
        // Removing the app's task clears the background scan flag, but the service is not stopped
        // here.
        SharedPreferencesManager.getInstance().save("IS_BACKGROUND_SCAN_RUNNING", false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");


        // These calls mirror the registrations made in initManagers and onCreate.
        leDeviceState.unregisterListener(this);
        leManager.unregisterListener(this);
        ((StartApplication)getApplication()).unregisterListener(this);

        try
        {
            // sensorManager is assigned only in stepSensorSetUp, so it is still null if the
            // automatic reconnect path never ran. The catch covers that case.
            sensorManager.unregisterListener(this);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /*
     * LEDevice state listener
     */
    @Override
    public void onServicesDiscovered()
    {
        Log.d(TAG, "onServicesDiscovered: ");

        // The firmware-update-finished flag is set to false each time services are discovered.
        SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", false);
        // disable gatt refresh
        BleManagerConfig config = leManager.getSweetBlueManager().getConfigClone();
        // GATT refresh is switched off in the cloned config, and the clone then replaces the
        // manager's config through setConfig.
        config.useGattRefresh = false;
        // adjust config
        leManager.getSweetBlueManager().setConfig(config);
    }

    @Override
    public void onConnected()
    {
        Log.d(TAG, "onConnected: ");
        // In battery optimization mode, a connection ends the background scan and, through a new
        // start command, removes the foreground notification.
        if(StartApplication.getSettings().isBatteryOptimizing())
        {
            startNewCommand(ACTION_INTENT_CLEAR_NOTIFICATION);
            stopScan();
        }

        if (StartApplication.getDevice() != null)
        {
            //noinspection ConstantConditions
            if (StartApplication.getLock().isNoBond())
            {
                // No-bond locks subscribe through noBondManager, which is initialized with the
                // device's MAC address and the lock name.
                noBondManager.init(leDevice, StartApplication.getDevice().getMacAddress(), StartApplication.getLock().getName());
                noBondManager.subscribeServiceChannels();
            }
            else
            {
                Log.d(TAG, "onConnected: isNoBond=false");
                // Bonded locks subscribe to all characteristics and read battery level, lock state
                // and firmware version once per connection.
                leDevice.subscribeAllCharacteristics(true);
                leDevice.read(Uuids.BATTERY_LEVEL);
                leDevice.read(Constants.SERVICE, Constants.LOCKSTATE);
                leDevice.read(Constants.SERVICE, Constants.FIRMWARE_VERSION);
            }

            // The SweetBlue scan is stopped for both kinds of lock once a device is connected.
            leManager.getSweetBlueManager().stopScan();
        }
        else
        {
            Log.w(TAG, "onConnected: device is null!");
        }
    }

    @Override
    public void onDisconnected()
    {
        Log.d(TAG, "onDisconnected: ");

        //noinspection ConstantConditions
        if (StartApplication.getLock().isNoBond())
        {
            // A no-bond lock loses its authentication on disconnect. If the system still reports a
            // bond and a long-term key exists, the device is unbonded, and any exception from that
            // step is only printed.
            noBondManager.setAuthentication(false);
            if(StartApplication.getDevice().is(BleDeviceState.BONDED))
            {
                try
                {
                    // have a shared secret negotiated
                    if(leDevice.getLongTermKey() != null)
                    {
                        StartApplication.getDevice().unbond();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // A new scan starts only when battery optimization is on, the app is in the background and
        // BLE is active. The scan goes through a start command, so it passes the same checks in
        // onStartCommand.
        if (StartApplication.getSettings().isBatteryOptimizing()
                && isAppInBackground && leManager.isBleActive())
        {
            startNewCommand(ACTION_INTENT_SCAN_FOR_DEVICE);
        }
    }

    @Override
    public void onReconnectLongTerm()
    {
        Log.i(TAG, "onReconnectLongTerm: ");
    }

    @Override
    public void onReconnectShortTerm()
    {
        Log.d(TAG, "onReconnectShortTerm: ");
        //noinspection ConstantConditions
        if (StartApplication.getLock().isNoBond())
        {
            // As in onDisconnected, a short-term reconnect resets no-bond authentication, so the
            // lock must authenticate again.
            noBondManager.setAuthentication(false);
        }
    }

    @Override
    public void onExitReconnectingLongTerm()
    {
        Log.i(TAG, "onExitReconnectingLongTerm: ");

    }

    /*
     * Manager state listener
     */
    @Override
    public void onManagerStateChanged(final ManagerStateListener.StateEvent event)
    {
        // Only do some stuff, if in Battery Optimization mode
        if (StartApplication.getSettings().isBatteryOptimizing())
        {
            // Ble is on again
            if (event.didEnter(BleManagerState.ON) && isAppInBackground)
            {
                Log.d(TAG, "enter ble on");
                // Bluetooth turning back on while the app is in the background restarts scanning.
                // Other manager state transitions, and any transition outside battery optimization
                // mode, are ignored.
                startNewCommand(ACTION_INTENT_SCAN_FOR_DEVICE);
            }
        }
    }

    @Override
    public void onAppBackgrounded()
    {
        Log.d(TAG, "onAppBackgrounded: ");
        // The flag is set before the checks below and also affects later onStartCommand and
        // onDisconnected calls.
        isAppInBackground = true;

        if (StartApplication.getDevice() != null)
        {
            // A scan starts only with battery optimization on, the device disconnected and BLE
            // active. Otherwise, backgrounding only sets the flag.
            if(StartApplication.getSettings().isBatteryOptimizing() &&
                    StartApplication.getDevice().is(BleDeviceState.DISCONNECTED)
                    && leManager.isBleActive())
            {
                startNewCommand(ACTION_INTENT_SCAN_FOR_DEVICE);
            }
        }
        else
        {
            Log.w(TAG, "onAppBackgrounded: device is null");
        }
    }

    @Override
    public void onAppForegrounded()
    {
        Log.d(TAG, "onAppForegrounded: ");
        // Only the flag changes here, and any running scan or sensor listener is left as it is.
        isAppInBackground = false;
    }
    /* SensorEventListener methods
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // An empty listener list on the device state triggers initManagers again, which
        // re-registers this service before the sample is handled.
        if(leDevice.getLEDeviceState().getListeners().isEmpty())
        {
            initManagers();
        }
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_STEP_DETECTOR:
            {
                 /*  if Step Sensor is found, and step has been taken and device isn't connected and bluetooth is on
                   tries to search for device again and to reconnect to the lock
                   if NoBond is set then onReconnect only take place if there is no firmware update.
                */
                if (      StartApplication.getDevice() != null
                        && !StartApplication.getDevice().is(BleDeviceState.CONNECTED)
                        && leManager.isBleActive()
                        && !leManager.getSweetBlueManager().isScanning())
                {
                    // If NoBond, reconnect only if there is no firmware Update running
                    if (StartApplication.getLock().isNoBond())
                    {
                        if (!noBondManager.isDfuProcess())
                        {
                            Log.d(TAG, "######### RECONNECT FROM SENSOR SERVICE STEPSENSOR ##########");
                            // A wake lock is pushed on the SweetBlue manager just before the
                            // reconnect. The accelerometer path below does the same.
                            leManager.getSweetBlueManager().pushWakeLock();
                            leDevice.reconnect();
                        }
                    }
                    else
                    {
                        Log.d(TAG, "######### RECONNECT FROM SENSOR SERVICE STEPSENSOR ##########");
                        leManager.getSweetBlueManager().pushWakeLock();
                        leDevice.reconnect();
                    }
                }
                break;
            }
            case Sensor.TYPE_ACCELEROMETER:
            {
                // The threshold applies to the change on one axis in m/s², the accelerometer's
                // unit, between two processed samples.
                int filterThreshold = 2;
                // If the value from the boolean is true set it to false
                if (isFirstSensorDataPoint)
                {
                    // The first sample after a reset becomes the baseline. The window check below
                    // then sees a time difference of zero and skips it.
                    lastTimestamp = event.timestamp;
                    lastValueX = event.values[0];
                    lastValueY = event.values[1];
                    lastValueZ = event.values[2];
                    isFirstSensorDataPoint = false;
                }

                // event.timestamp is in nanoseconds, so 10000000 means 10 ms. For example, samples
                // at 0, 4 ms and 12 ms set the baseline at 0, skip 4 ms, and process 12 ms, which
                // becomes the new reference time.
                if ((event.timestamp - lastTimestamp) >= 10000000)
                {
                    lastTimestamp = event.timestamp;

                    // Each difference is taken against the previous processed sample, not against
                    // an average. For example, Z going from 9.8 to 12.1 gives -2.3, whose absolute
                    // value of 2.3 reaches the threshold.
                    filteredValueX = (lastValueX - event.values[0]);
                    filteredValueY = (lastValueY - event.values[1]);
                    filteredValueZ = (lastValueZ - event.values[2]);

                    // coordinate value become last value
                    // saving last x, y and z-values for reset
                    lastValueX = event.values[0];
                    lastValueY = event.values[1];
                    lastValueZ = event.values[2];

                    // count is 0 for the first processed window after the service is created, so
                    // that window only sets a baseline. count is never reset, so later baseline
                    // resets do not skip a window.
                    if (count >= 1)
                    {
                        if (Math.abs(filteredValueX) >= filterThreshold)
                        {
                            movementCounter += 1;
                        }

                        if (Math.abs(filteredValueY) >= filterThreshold)
                        {
                            movementCounter += 1;
                        }

                        if (Math.abs(filteredValueZ) >= filterThreshold)
                        {
                            movementCounter += 1;
                        }
                    }

                    // Movement on any axis resets the baseline for the next sample and clears the
                    // counter. A reconnect follows only if the device is known, not connected, BLE
                    // is active and no scan is running.
                    if (movementCounter > 0)
                    {
                        isFirstSensorDataPoint = true;
                        movementCounter = 0;

                        if (StartApplication.getDevice() != null
                                && !StartApplication.getDevice().is(BleDeviceState.CONNECTED)
                                && leManager.isBleActive() && !leManager.getSweetBlueManager().isScanning())
                        {
                            if (StartApplication.getLock().isNoBond())
                            {
                                if (!noBondManager.isDfuProcess())
                                {
                                    Log.i(TAG, "######### RECONNECT FROM SENSOR SERVICE ACCEL SENSOR ##########");
                                    leManager.getSweetBlueManager().pushWakeLock();
                                    // The accelerometer path uses reconnectInBackground, while the
                                    // step detector path uses reconnect.
                                    leDevice.reconnectInBackground();
                                }
                            }
                            else
                            {
                                Log.i(TAG, "######### RECONNECT FROM SENSOR SERVICE ACCEL SENSOR ##########");
                                leManager.getSweetBlueManager().pushWakeLock();
                                leDevice.reconnectInBackground();
                            }
                        }
                    }

                    // count increases only for windows that pass the 10 ms check.
                    count++;
                }
                break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // nothing to do here
    }

    /**
     * Routes work through onStartCommand by starting this service again with the given action, so
     * it passes the same lock, database and preference checks as any other start intent.
     */
    private void startNewCommand(String action)
    {
        Log.d(TAG, "startNewCommand: " + action);
        Intent scanIntent = new Intent(this, LEService.class);
        scanIntent.setAction(action);
        startService(scanIntent);
    }

    private void stopScan()
    {
        Log.d(TAG, "stopScan");
        // Background scan stop and start are issued only on Oreo (API 26) or higher, and on older
        // versions both methods do nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            leDevice.stopInBackgroundScan();
        }
    }

    private void scanForDevice()
    {
        Log.d(TAG, "scanForDevice: " + leDevice + " " + StartApplication.getDevice());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            leDevice.scanInBackground();
        }
    }

    private void connectToDevice()
    {
        // Any background scan is stopped before the connection attempt.
        stopScan();
        Log.d(TAG, "connectToDevice");


        // If we are connected already to the right lock, we don't neet the foreground service.
        if(StartApplication.getDevice() != null &&
                UtilsLE.isConnectedToSpecificDeviceNative())
        {
            // The notification is cleared through a new start command, so it is handled in a later
            // onStartCommand rather than here.
            startNewCommand(ACTION_INTENT_CLEAR_NOTIFICATION);
        }
        else
        // we work in the background and therefore we start a Foreground service
        {
            // The notification built by createNotification is posted with id 121, the same id that
            // clearNotification cancels, before the background reconnect starts.
            startForeground(121, notification);

            leDevice.reconnectInBackground();
        }
    }

    private void refresh()
    {
        // The foreground notification is dropped, and then the singletons are re-fetched and their
        // listeners registered again.
        clearNotification();
        initManagers();
    }

    private void clearNotification()
    {
        // When Utils.isXiaomi() is true nothing happens, so the notification and foreground mode
        // stay. Otherwise id 121 is cancelled and foreground mode ends.
        if (!Utils.isXiaomi())
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
            notificationManager.cancel(121);
            stopForeground(true);
        }
    }

    private void stopService()
    {
        Log.d(TAG, "LEService stopped!");
        // Foreground mode is left before stopSelf, and onDestroy then removes the listeners.
        stopForeground(true);
        stopSelf();
    }

    private void initManagers()
    {
        Log.d(TAG, "initLe: ");

        // Each call fetches the singletons, re-initializes them and registers this service as a
        // listener again.
        leManager = LEManagerImpl.getInstance();
        leManager.init(LEService.this);
        leManager.registerListener(this);

        noBondManager = NoBondManagerImpl.getInstance();

        // A device is created from the last selected address only when none is set. An address the
        // manager rejects is logged and leaves the device null.
        if(StartApplication.getDevice() == null)
        {
            try
            {
                StartApplication.setDevice(leManager.newDevice(sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "")));
            }
            catch (IllegalArgumentException e)
            {
                Log.w(TAG, "initManagers: not valid ble address: " +sharedPreferencesManager.load("LAST_SELECTED_DEVICE", ""));
            }
        }

        leDevice = LEDeviceImpl.getInstance();
        leDevice.init();

        // The state object is read again after init, so registration and the later unregistration
        // in onDestroy use the current one.
        leDeviceState = leDevice.getLEDeviceState();
        leDeviceState.registerListener(this);
    }

    private void initForeground()
    {
        if (Utils.isOreoOrHigher())
        {
            // The LE service channel is created first, and the builder below refers to it by its
            // id.
            NotificationManagerHelper.createLEServiceChannel(this);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFY_CHANNEL_LE_SERVICE_ID");

            // Foreground mode starts at once only when automatic reconnect is on and either
            // Utils.isXiaomi() is true or battery optimization is off. For example, with battery
            // optimization on and that check false, only the notification is built, and
            // connectToDevice later starts foreground mode.
            if ((Utils.isXiaomi() ||
                    !StartApplication.getSettings().isBatteryOptimizing())
                    && StartApplication.getSettings().isAutomacticReconnect())
            {
                Log.d(TAG, "initForeground: Calling startForeground");
                notification = builder
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.forground_service_text))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();

                startForeground(121, notification);
            }
            else
            {
                // This notification shows the connect-progress text, not the foreground-service
                // text.
                Log.d(TAG, "initForeground: Not calling startForeground");
                notification = builder
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.progress_connect))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
            }
        }
    }

    private void initForegroundPreOreo()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Before Oreo only the automatic reconnect setting decides, and battery optimization is
        // not consulted. Foreground mode starts here only when automatic reconnect is on.
        if (!(StartApplication.getSettings().isAutomacticReconnect()))
        {
            notification = builder
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.progress_connect))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        }
        else
        {
            notification = builder
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.forground_service_text))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(121, notification);
        }
    }
}

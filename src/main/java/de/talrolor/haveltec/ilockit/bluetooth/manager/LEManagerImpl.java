/*
 * Singleton wrapper around a SweetBlue BleManager: it builds the manager's configuration, sets the
 * app's selected lock device in StartApplication, and runs the scans for setup, key fobs and
 * firmware update targets. init must run first, because it creates the LEBond whose filters the
 * configuration reads and then creates bleManager, which nearly every other method uses. The
 * scan-and-connect flow collects discovered devices in deviceList. When a scan pass ends, it asks
 * the lock database for stored locks, drops those, and hands the remaining devices, strongest
 * signal first, to LEDeviceImpl to connect. Manager state changes are forwarded to registered
 * Listeners until scanAndConnect or close replaces that listener.
 */
package de.talrolor.haveltec.ilockit.bluetooth.manager;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleScanPower;
import com.idevicesinc.sweetblue.DiscoveryListener;
import com.idevicesinc.sweetblue.LogOptions;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.ResetListener;
import com.idevicesinc.sweetblue.ScanFilter;
import com.idevicesinc.sweetblue.ScanOptions;
import com.idevicesinc.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.bluetooth.LEBond;
import de.talrolor.haveltec.ilockit.bluetooth.ReconnectFilter;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Entry point for the library. Used to handle a devices list. Also contains information
 * about the bluetooth module if it is running and is able to scan for devices.
 */
public class LEManagerImpl extends BaseObservable<LEManager.Listener> implements LEManager{

    private static final String LOG_TAG = LEManagerImpl.class.getName();
    private static LEManagerImpl instance = null;
    private BleManager bleManager;
    private Context context;
    private SharedPreferencesManager sharedPreferencesManager;
    private BleManagerConfig config;
    /**
     * Filled by scanAndConnectListener and pruned by getFilteredDeviceList. It is never cleared
     * here, so devices from earlier scans stay in it.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    /**
     * Counts the ends of scan passes in scanAndConnect, cycling through 1, 2 and 3. It is not
     * reset when a connection is started.
     */
    private int scanCounter = 0;
    LEDevice leDevice;
    private SetUpErrorCallback setUpErrorCallback;
    private LEBond leBond;

    public static LEManagerImpl getInstance(){
        if(instance == null){
            instance = new LEManagerImpl();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        SharedPreferencesManager.initializeInstance(context);
        // LEBond must exist before setConfig, which copies its bond filters into the
        // configuration.
        leBond = new LEBond();
        setConfig();
        // Set after setConfig, because bleManager stays null until BleManager.get runs there.
        bleManager.setListener_State(managerStateListener);
    }

    @Override
    public void setConfig() {
        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        config = new BleManagerConfig();
        config.loggingOptions = LogOptions.ON;
        config.scanPower = BleScanPower.AUTO;
        config.autoEnableNotifiesOnReconnect = false;
        config.autoBondFixes = false;
        // Requires StartApplication.getLock() to be non-null. Locks marked no-bond never use GATT
        // refresh; other locks use it only if the stored firmware-update flag is true, and that
        // flag defaults to false.
        if(StartApplication.getLock().isNoBond()){
            config.useGattRefresh = false;
        }else{
            config.useGattRefresh = sharedPreferencesManager.load("IS_FIRMWARE_UPDATE_FINISCHED", false);
        }
        config.bondRetryFilter = leBond.bondRetryFilter;
        config.undiscoverDeviceWhenBleTurnsOff = true;
        config.autoReconnectDeviceWhenBleTurnsBackOn = false;
        config.blockingShutdown = true;
        config.defaultDeviceStates = BleDeviceState.VALUES();
        config.reconnectFilter = ReconnectFilter.batteryOptimization();

        // The manufacturer test is a case-sensitive contains against lowercase strings. For a
        // match it turns off the forced bond dialog and hands bond decisions to LEBond's filter.
        if (android.os.Build.MANUFACTURER.contains("sony") || android.os.Build.MANUFACTURER.contains("motorola")) {
            config.forceBondDialog = false;
            config.bondFilter = leBond.bondFilter;
        }
        // Each setConfig call builds a new config, and the manager returned here replaces
        // bleManager.
        bleManager = BleManager.get(context, config);
    }

    @Override
    public BleDevice newDevice(String macAddress){
        return bleManager.newDevice(macAddress);
    }

    @Override
    public void close(){
        // Without a selected device nothing happens, and the manager state listener also stays
        // set.
        if(StartApplication.getDevice() != null) {

            StartApplication.getDevice().setListener_State(null);
            StartApplication.getDevice().setListener_Bond(null);
            StartApplication.getDevice().setListener_Reconnect(null);
            StartApplication.getDevice().setListener_Connect(null);
            StartApplication.getDevice().setListener_Notification(null);
            bleManager.setListener_State(null);

            // Called with false before disconnect, while the device is still connected.
            LEDeviceImpl.getInstance().subscribeAllCharacteristics(false);
            StartApplication.getDevice().disconnect();
        }
    }

    @Override
    public void setDevice(Lock lock, Settings keySettings, KeyFob keyFob) {
        // The device object comes from bleManager, so init must have run first.
        StartApplication.setDevice(bleManager.newDevice(lock.getMacAddress()));
        sharedPreferencesManager.save("LAST_SELECTED_DEVICE", lock.getMacAddress());
        StartApplication.setLock(lock);
        StartApplication.setKeyFob(keyFob);
        // Settings whose id is 123 are not stored, so the previous settings in StartApplication
        // stay in place.
        if (keySettings.getId() != 123) StartApplication.setSettings(keySettings);
        StartApplication.getDevice().setListener_Reconnect(ReconnectFilter.deviceReconnectFilter);
    }

    @Override
    public List<BleDevice> getDevices_List(){
        return bleManager.getDevices_List();
    }

    @Override
    public void disconnectFromAllDevices() {
        // Only devices in INITIALIZED state are disconnected; devices in other states are left
        // alone.
        for(BleDevice d : bleManager.getDevices_List(BleDeviceState.INITIALIZED)) {
            d.disconnect();
        }
    }

    @Override
    public void shutdown() {
        bleManager.shutdown();
    }

    @Override
    public void resetBleStack(ResetListener listener) {
        bleManager.reset(listener);
    }

    @Override
    public void stopAllScanning(){
        bleManager.stopScan();
        // Besides stopping the scan, this clears the stored background-scan flag.
        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
    }

    @Override
    public void toggleBLE(boolean bleOn){
        if(bleOn){
            bleManager.turnOn();
        }else{
            bleManager.turnOff();
        }
    }

    @Override
    public boolean isBleActive() {
        return bleManager.is(BleManagerState.ON);
    }

    @Override
    public void scan(ScanOptions options) {
        bleManager.startScan(options);
    }

    @Override
    public void scanAndConnect() {
        // Replaces the manager state listener set in init, so Listeners no longer get
        // onManagerStateChanged after this call.
        bleManager.setListener_State(e -> {
            if(e.didEnter(BleManagerState.STARTING_SCAN)){
                Log.d(LOG_TAG, "onEvent: MANAGER STARTING SCAN");
            }else if(e.didEnter(BleManagerState.SCANNING)){
                Log.d(LOG_TAG, "onEvent: MANAGER SCANNING");
            }else if(e.didExit(BleManagerState.SCANNING)){
                // The counter cycles 1, 2, 3: from 3 it is set to 0 and then incremented to 1, so
                // the fourth pass end counts as 1 again.
                if(scanCounter == 3){
                    scanCounter = 0;
                }
                scanCounter++;
                Log.d(LOG_TAG, "onEvent: MANAGER EXIT SCANNING // SCAN COUNTER: "+ scanCounter);
                // Stops the scan on every pass end. On counts 1 and 2, a new scan starts only if
                // the database query finds no candidate.
                bleManager.stopScan(scanAndConnectFilter);

                DbGetAllLocks dbGetAllLocks = new DbGetAllLocks(new DbGetAllLocks.DatabaseListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onGetLockList(List<Lock> lockList) {
                        // Runs after the database query returns. Locks already stored are removed
                        // from deviceList here, and only devices not in the database remain.
                        List<BleDevice> bleDeviceList = getFilteredDeviceList(lockList);
                        if(!bleDeviceList.isEmpty()){
                            leDevice = LEDeviceImpl.getInstance();
                            // Candidates are passed in strongest-RSSI order before setUpConnect is
                            // called.
                            leDevice.init(bleDeviceList);
                            leDevice.setUpConnect();
                        }else{
                            // When no new lock is found, the whole flow restarts: this listener is
                            // installed again and a fresh periodic scan begins.
                            scanAndConnect();
                        }
                    }
                });
                // At count 3 the database is not queried. The error callback fires if one is
                // registered, and scanning stays stopped until scanAndConnect is called again.
                if(scanCounter == 3){
                    Log.d(LOG_TAG, "SHOW SCAN ERROR LAYOUT!");
                    if (setUpErrorCallback != null){
                        setUpErrorCallback.searchError();
                    }
                    bleManager.stopScan(scanAndConnectFilter);
                }else{
                    dbGetAllLocks.execute();
                }
            }
        });
        // Periodic scan with five-second scan windows separated by one-second pauses.
        bleManager.startScan(getScanAndConnectOptions());
    }

    private ScanOptions getKeyFobScanOptions(final DiscoveryListener listener){
        return new ScanOptions()
                .withDiscoveryListener(listener)
                .withScanFilter(keyFobScanFilter)
                .scanFor(Interval.TEN_SECS);
    }

    @Override
    public void scanForKeyFob(final DiscoveryListener listener) {
        bleManager.startScan(getKeyFobScanOptions(listener));
    }

    private final ScanFilter keyFobScanFilter = new ScanFilter() {
        @Override
        public Please onEvent(ScanEvent e) {
            // Acknowledges any normalized name that contains this text. The scan that uses this
            // filter runs for ten seconds.
            if(e.name_normalized().contains("keyfob")){
                return Please.acknowledge();
            }else{
                return Please.ignore();
            }
        }
    };

    private final ScanFilter scanAndConnectFilter = new ScanFilter() {
        @Override
        public Please onEvent(ScanEvent e) {
            Log.d(LOG_TAG, "Scan and Connect Filter " + e.name_normalized() + " " + e.name_native() +" "+e.macAddress()+" flag: "+ e.advertisingFlags());
            // Acknowledges any normalized name containing this text; the discovery listener below
            // applies a stricter exact-name test.
            if(e.name_normalized().contains("ilockit")){
                Log.d(LOG_TAG, "onEvent: SCAN FILTER found ilockit " + e.macAddress());
                return Please.acknowledge();
            }else{
                return Please.ignore();
            }

        }
    };

    /**
     * Finds the device which advertises the dfu target. Its mac address is the mac address
     * of the current device incremented by one.
     */
    private final ScanFilter dfuTargetScanFilter = new ScanFilter() {
        @Override
        public Please onEvent(ScanEvent e) {
            Log.d(LOG_TAG, "SCAN FOR DFU TARGET  " + e.macAddress() + " " + e.name_native());
            // Needs a selected device in StartApplication. Only the last byte is incremented, with
            // wrap, so a selected address ending in :FF looks for one ending in :00; the test is a
            // contains on the scanned address.
            if(e.macAddress().contains(UtilsLE.incrementedMacAddress(StartApplication.getDevice().getMacAddress()))){
                return Please.acknowledge();
            }else{
                return Please.ignore();
            }


        }
    };

    private final DiscoveryListener scanAndConnectListener = new DiscoveryListener() {
        @Override
        public void onEvent(DiscoveryEvent e) {
            // Both first and repeated discoveries are handled, and the contains check skips a
            // device already in the list. Entries with the same MAC address are reduced to one
            // later, in getFilteredDeviceList.
            if (e.was(LifeCycle.DISCOVERED) || e.was(LifeCycle.REDISCOVERED)){
                if(e.device().getName_normalized().equals("ilockit")) {
                    if(!deviceList.contains(e.device())) {
                        deviceList.add(e.device());

                    }
                }
            }
        }
    };

    private ScanOptions getScanAndConnectOptions(){
        ScanOptions options = new ScanOptions();
        options.withScanFilter( scanAndConnectFilter )
                .withDiscoveryListener(scanAndConnectListener)
                .scanPeriodically(Interval.FIVE_SECS, Interval.ONE_SEC);
        return options;

    }

    @Override
    public void scanForDfuTarget(final DiscoveryListener listener) {
        bleManager.startScan(getDfuTargetOptions(listener));
    }

    private ScanOptions getDfuTargetOptions(final DiscoveryListener listener) {
        return new ScanOptions()
                .withScanFilter(dfuTargetScanFilter)
                .withDiscoveryListener(listener)
                .scanFor(Interval.TEN_SECS);
    }

    private final ManagerStateListener managerStateListener = e -> {
        // Forwards each manager state change to every registered Listener.
        for(Listener l : getListeners()){
            l.onManagerStateChanged(e);
        }
    };

    final List<BleDevice> getFilteredDeviceList(List<Lock> lockList){
        List<BleDevice> filteredDeviceList = new ArrayList<>();
        Set<String> identifiedMacAddresses = new HashSet<>();
        for(Lock l: lockList){
            // Removing at index i shifts later entries left, so i-- makes the next iteration test
            // the entry that moved into slot i.
            for(int i = 0; i < deviceList.size();i++){
                if(l.getMacAddress().equals(deviceList.get(i).getMacAddress())){
                    try{
                        Log.d(LOG_TAG, "DB LOCK "+l.getMacAddress()+" LIST LOCK " +deviceList.get(i).getMacAddress());
                        BleDevice removed = deviceList.remove(i);
                        i--;
                        Log.d(LOG_TAG, "REMOVE REDISCOVERED DB "+ removed.getName_native());
                    }catch(Exception e){e.printStackTrace();}
                }
            }
        }
        for(BleDevice d : deviceList){
            Log.d(LOG_TAG, "UNBEARBEITET " + d.getName_native());
        }

        // Keeps the first device for each MAC address, because Set.add returns false for a MAC
        // already seen.
        for (BleDevice d : deviceList) {
            if (identifiedMacAddresses.add(d.getMacAddress())) {
                filteredDeviceList.add(d);
            }
        }

        Collections.sort(filteredDeviceList, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice bleDevice, BleDevice t1) {
                // Sorts by descending RSSI. For devices at -70 and -50 the result is -50 - (-70) =
                // 20, which places the -50 device first, so the strongest signal is tried first.
                return t1.getRssi() - bleDevice.getRssi();
            }
        });
        for(BleDevice d : filteredDeviceList){
            Log.d(LOG_TAG, "FINALBLELIST " + d.getName_native() + " RSSI: "+d.getRssi());
        }

        return filteredDeviceList;
    }

    @Override
    public BleManager getSweetBlueManager(){
        return bleManager;
    }

    @Override
    public BluetoothLeScanner getLeScanner() {
        return bleManager.getNative().getAdapter().getBluetoothLeScanner();
    }

    @Override
    public void registerSetUpErrorCallback(SetUpErrorCallback callback){
        // Only one callback is kept: a later registration replaces it, and null turns off the
        // search error report.
        setUpErrorCallback = callback;
    }

}

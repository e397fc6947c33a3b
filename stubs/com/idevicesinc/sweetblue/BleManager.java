package com.idevicesinc.sweetblue;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * The phone's Bluetooth, one per process: its scans see the stand-in devices in range of the
 * in-memory radio (StandInRadio), and its devices connect to them. Events come on the main looper,
 * to the listener set when they are delivered.
 */
public final class BleManager {

    private static final long RESET_MILLIS = 500;

    private static BleManager instance;

    private final Context context;
    private BleManagerConfig config = new BleManagerConfig();
    private ManagerStateListener stateListener;
    private DiscoveryListener discoveryListener;
    private final EnumSet<BleManagerState> states = EnumSet.of(BleManagerState.ON);
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    private ScanOptions scan;
    /** Counts scan starts and stops; the timers of an older scan do nothing. */
    private int scanRun;
    private PowerManager.WakeLock wakeLock;

    private BleManager(Context context) {
        this.context = context;
    }

    /** The one manager; a later call only replaces its config. */
    public static BleManager get(Context context, BleManagerConfig config) {
        if (instance == null) {
            instance = new BleManager(context.getApplicationContext());
        }
        instance.setConfig(config);
        return instance;
    }

    static BleManager instance() {
        return instance;
    }

    static void forget() {
        instance = null;
    }

    BleManagerConfig config() {
        return config;
    }

    public BleManagerConfig getConfigClone() {
        return config.clone();
    }

    public void setConfig(BleManagerConfig config) {
        this.config = config == null ? new BleManagerConfig() : config.clone();
    }

    public void setListener_State(ManagerStateListener listener) {
        stateListener = listener;
    }

    public void setListener_Discovery(DiscoveryListener listener) {
        discoveryListener = listener;
    }

    /** The device with this address, the same object for the same address. */
    public BleDevice newDevice(String macAddress) {
        if (macAddress == null || !macAddress.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            throw new IllegalArgumentException("not a MAC address: " + macAddress);
        }
        String mac = macAddress.toUpperCase(Locale.ROOT);
        BleDevice device = devices.get(mac);
        if (device == null) {
            device = new BleDevice(this, mac);
            devices.put(mac, device);
        }
        return device;
    }

    public List<BleDevice> getDevices_List() {
        return new ArrayList<>(devices.values());
    }

    public List<BleDevice> getDevices_List(BleDeviceState state) {
        List<BleDevice> list = new ArrayList<>();
        for (BleDevice device : devices.values()) {
            if (device.is(state)) {
                list.add(device);
            }
        }
        return list;
    }

    /** The devices in a scan result broadcast of Android's own scanner (started with a PendingIntent), with the names they advertise. */
    public List<BleDevice> getDevices(Intent intent) {
        List<BleDevice> list = new ArrayList<>();
        List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (results != null) {
            for (ScanResult result : results) {
                BleDevice device = newDevice(result.getDevice().getAddress());
                StandInPeripheral peripheral = StandInRadio.find(device.getMacAddress());
                if (peripheral != null) {
                    device.sighted(peripheral);
                }
                list.add(device);
            }
        }
        return list;
    }

    void forgetDevice(BleDevice device) {
        devices.remove(device.getMacAddress());
    }

    public void startScan(ScanOptions options) {
        if (!is(BleManagerState.ON)) {
            return;
        }
        if (options.discoveryListener != null) {
            discoveryListener = options.discoveryListener;
        }
        scan = options;
        startScanPeriod(++scanRun);
    }

    private void startScanPeriod(int run) {
        changeState(EnumSet.of(BleManagerState.STARTING_SCAN), EnumSet.noneOf(BleManagerState.class));
        changeState(EnumSet.of(BleManagerState.SCANNING), EnumSet.of(BleManagerState.STARTING_SCAN));
        for (StandInPeripheral peripheral : StandInRadio.inRange()) {
            see(peripheral, run);
        }
        if (scan.scanTime != null) {
            StandInRadio.post(() -> {
                if (run == scanRun) {
                    endScanPeriod(run);
                }
            }, scan.scanTime.millis());
        }
    }

    private void endScanPeriod(int run) {
        changeState(EnumSet.noneOf(BleManagerState.class), EnumSet.of(BleManagerState.SCANNING));
        if (scan.pauseTime != null) {
            StandInRadio.post(() -> {
                if (run == scanRun && is(BleManagerState.ON)) {
                    startScanPeriod(run);
                }
            }, scan.pauseTime.millis());
        } else {
            scan = null;
            scanRun++;
        }
    }

    /** A device came in range: a scan that is on sees it at once. */
    void onCameInRange(StandInPeripheral peripheral) {
        if (is(BleManagerState.SCANNING)) {
            see(peripheral, scanRun);
        }
    }

    /** The scan's filter decides; an accepted device goes to the discovery listener. */
    private void see(StandInPeripheral peripheral, int run) {
        StandInRadio.post(() -> {
            if (run != scanRun || !is(BleManagerState.SCANNING) || !peripheral.isInRange()) {
                return;
            }
            if (scan.filter != null && !scan.filter.onEvent(new ScanFilter.ScanEvent(peripheral)).isAcknowledged()) {
                return;
            }
            BleDevice device = newDevice(peripheral.getMacAddress());
            device.sighted(peripheral);
            DiscoveryListener.LifeCycle lifeCycle = device.discovered ? DiscoveryListener.LifeCycle.REDISCOVERED : DiscoveryListener.LifeCycle.DISCOVERED;
            device.discovered = true;
            if (discoveryListener != null) {
                discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
            }
        }, 0);
    }

    public void stopScan() {
        if (scan == null) {
            return;
        }
        scan = null;
        scanRun++;
        changeState(EnumSet.noneOf(BleManagerState.class), EnumSet.of(BleManagerState.STARTING_SCAN, BleManagerState.SCANNING));
    }

    /** Stops the running scan only if it uses this filter. */
    public void stopScan(ScanFilter filter) {
        if (scan != null && scan.filter == filter) {
            stopScan();
        }
    }

    /** Stops a scan of Android's own scanner that reports to this PendingIntent. */
    public void stopScan(PendingIntent pendingIntent) {
        BluetoothAdapter adapter = getNative().getAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(pendingIntent);
        }
    }

    /** True while a scan runs, its pauses included. */
    public boolean isScanning() {
        return scan != null;
    }

    public boolean is(BleManagerState state) {
        return states.contains(state);
    }

    /** Stops scanning, drops every link and all listeners; the manager can be used again. */
    public void shutdown() {
        stopScan();
        for (BleDevice device : getDevices_List()) {
            device.disconnect();
        }
        stateListener = null;
        discoveryListener = null;
    }

    public void turnOff() {
        if (!is(BleManagerState.ON)) {
            return;
        }
        stopScan();
        for (BleDevice device : getDevices_List()) {
            device.disconnect();
        }
        changeState(EnumSet.noneOf(BleManagerState.class), EnumSet.of(BleManagerState.ON));
    }

    public void turnOn() {
        changeState(EnumSet.of(BleManagerState.ON), EnumSet.noneOf(BleManagerState.class));
    }

    /** Turns Bluetooth off and, a moment later, on again; then the listener hears it. */
    public void reset(ResetListener listener) {
        turnOff();
        StandInRadio.post(() -> {
            turnOn();
            if (listener != null) {
                listener.onEvent(new ResetListener.ResetEvent());
            }
        }, RESET_MILLIS);
    }

    /** Keeps the CPU awake; every push needs a pop. */
    public void pushWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "standin:ble");
        }
        wakeLock.acquire();
    }

    public void popWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public BluetoothManager getNative() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private void changeState(Set<BleManagerState> enter, Set<BleManagerState> exit) {
        EnumSet<BleManagerState> entered = EnumSet.noneOf(BleManagerState.class);
        EnumSet<BleManagerState> exited = EnumSet.noneOf(BleManagerState.class);
        for (BleManagerState state : enter) {
            if (states.add(state)) {
                entered.add(state);
            }
        }
        for (BleManagerState state : exit) {
            if (states.remove(state)) {
                exited.add(state);
            }
        }
        if (entered.isEmpty() && exited.isEmpty()) {
            return;
        }
        ManagerStateListener.StateEvent event = new ManagerStateListener.StateEvent(entered, exited);
        StandInRadio.post(() -> {
            if (stateListener != null) {
                stateListener.onEvent(event);
            }
        }, 0);
    }
}

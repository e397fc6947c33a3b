package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A remote device as the phone sees it. It connects to the stand-in device with its MAC address on
 * the in-memory radio (StandInRadio), and reads, writes and notifications reach that device.
 * Requests run in order on the main looper; their events name the very UUID instance the request
 * named, and a write's event carries the bytes written. A link that drops unasked is reconnected as
 * the reconnect filter allows.
 */
public class BleDevice {

    private static final long CONNECT_MILLIS = 100;
    private static final long FAILED_ATTEMPT_MILLIS = 1000;
    private static final int CONNECT_ATTEMPTS = 3;
    private static final long BOND_MILLIS = 200;
    private static final long SHORT_TERM_ATTEMPT_MILLIS = 1000;
    private static final int SHORT_TERM_ATTEMPTS = 5;
    private static final long LONG_TERM_ATTEMPT_MILLIS = 5000;
    private static final int LONG_TERM_ATTEMPTS = 12;

    private static final Set<BleDeviceState> LINK_STATES = EnumSet.of(BleDeviceState.CONNECTED,
            BleDeviceState.SERVICES_DISCOVERED, BleDeviceState.INITIALIZED);
    private static final Set<BleDeviceState> CONNECTING_STATES = EnumSet.of(BleDeviceState.CONNECTING_OVERALL,
            BleDeviceState.CONNECTING, BleDeviceState.BLE_CONNECTING);

    private final BleManager manager;
    private final String macAddress;
    private String nameNative = "";
    private int rssi;
    private final EnumSet<BleDeviceState> states = EnumSet.of(BleDeviceState.DISCONNECTED);
    /** Seen by a scan since it was last undiscovered. */
    boolean discovered;

    private DeviceStateListener stateListener;
    private BondListener bondListener;
    private ReconnectFilter reconnectFilter;
    private DeviceConnectListener connectListener;
    private NotificationListener notificationListener;

    /** The stand-in device while the link is up. */
    private StandInPeripheral peripheral;
    private final List<BleService> services = new ArrayList<>();
    private final List<BleCharacteristic> characteristics = new ArrayList<>();
    private final Map<UUID, BleNotify> subscriptions = new HashMap<>();
    /** Counts links and connect starts; the queued work of an older one does nothing. */
    private int link;
    private int connectFailures;
    /** Counts bond starts; 0 while no bond runs. */
    private int bondRun;
    private int bondFailures;

    BleDevice(BleManager manager, String macAddress) {
        this.manager = manager;
        this.macAddress = macAddress;
    }

    /** Lower case, letters and digits only: "KEYFOB-0012" gives "keyfob0012". */
    static String normalize(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Android's device object; under Robolectric its name is what its shadow holds. */
    static BluetoothDevice nativeDevice(String macAddress, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // not under Robolectric: the device keeps the name Android knows
        }
        return device;
    }

    void sighted(StandInPeripheral peripheral) {
        nameNative = peripheral.getName();
        rssi = peripheral.getRssi();
    }

    public String getMacAddress() {
        return macAddress;
    }

    /** The name the device advertised when last seen, "" before. */
    public String getName_native() {
        return nameNative;
    }

    public String getName_normalized() {
        return normalize(nameNative);
    }

    public BluetoothDevice getNative() {
        return nativeDevice(macAddress, nameNative);
    }

    public int getRssi() {
        return rssi;
    }

    public boolean is(BleDeviceState state) {
        return states.contains(state);
    }

    /** The services and characteristics found at the last connect. */
    public List<BleService> getNativeServices_List() {
        return new ArrayList<>(services);
    }

    public List<BleCharacteristic> getNativeCharacteristics_List() {
        return new ArrayList<>(characteristics);
    }

    public void setListener_State(DeviceStateListener listener) {
        stateListener = listener;
    }

    public void popListener_State() {
        stateListener = null;
    }

    public void setListener_Bond(BondListener listener) {
        bondListener = listener;
    }

    public void setListener_Reconnect(ReconnectFilter filter) {
        reconnectFilter = filter;
    }

    public void setListener_Connect(DeviceConnectListener listener) {
        connectListener = listener;
    }

    public void popListener_Connect() {
        connectListener = null;
    }

    public void setListener_Notification(NotificationListener listener) {
        notificationListener = listener;
    }

    /** The listener becomes the device's connect listener and hears this and later connects. */
    public void connect(DeviceConnectListener listener) {
        if (listener != null) {
            connectListener = listener;
        }
        if (peripheral != null) {
            deliverConnect(new DeviceConnectListener.ConnectEvent(this, null));
            return;
        }
        if (is(BleDeviceState.CONNECTING_OVERALL)) {
            return;
        }
        connectFailures = 0;
        connectionState(CONNECTING_STATES);
        attempt(++link);
    }

    private void attempt(int attemptLink) {
        StandInPeripheral target = reachable();
        StandInRadio.post(() -> {
            if (attemptLink != link) {
                return;
            }
            if (target != null && target == reachable()) {
                linkUp(target);
                return;
            }
            connectFailures++;
            boolean retrying = connectFailures < CONNECT_ATTEMPTS;
            if (retrying) {
                attempt(link);
            } else {
                connectionState(EnumSet.of(BleDeviceState.DISCONNECTED));
            }
            deliverConnect(new DeviceConnectListener.ConnectEvent(this, new DeviceConnectListener.ConnectFailEvent(
                    DeviceConnectListener.Status.NATIVE_CONNECTION_FAILED, connectFailures, retrying)));
        }, target != null ? CONNECT_MILLIS : FAILED_ATTEMPT_MILLIS);
    }

    /** The stand-in device with this address, if it is in range, free and Bluetooth is on. */
    private StandInPeripheral reachable() {
        StandInPeripheral p = StandInRadio.find(macAddress);
        return p != null && p.central == null && manager.is(BleManagerState.ON) ? p : null;
    }

    private void linkUp(StandInPeripheral target) {
        link++;
        peripheral = target;
        target.central = this;
        sighted(target);
        services.clear();
        characteristics.clear();
        for (Map.Entry<UUID, List<UUID>> service : target.getServices().entrySet()) {
            services.add(new BleService(service.getKey()));
            for (UUID c : service.getValue()) {
                characteristics.add(new BleCharacteristic(c));
            }
        }
        connectionState(LINK_STATES);
        deliverConnect(new DeviceConnectListener.ConnectEvent(this, null));
        BondFilter bondFilter = manager.config().bondFilter;
        if (!is(BleDeviceState.BONDED) && bondFilter != null && bondFilter.onEvent(this)) {
            bond(null);
        }
    }

    /** Events follow the state events queued before them. */
    private void deliverConnect(DeviceConnectListener.ConnectEvent event) {
        StandInRadio.post(() -> {
            if (connectListener != null) {
                connectListener.onEvent(event);
            }
        }, 0);
    }

    private StandInPeripheral unlink() {
        StandInPeripheral old = peripheral;
        link++;
        peripheral = null;
        subscriptions.clear();
        if (old != null) {
            old.central = null;
            old.onDisconnected();
        }
        return old;
    }

    /** The phone drops the link, or stops connecting; no reconnect follows. */
    public void disconnect() {
        unlink();
        connectionState(EnumSet.of(BleDeviceState.DISCONNECTED));
    }

    /** The device dropped the link or left the range. */
    void onLinkLost() {
        unlink();
        if (manager.is(BleManagerState.ON) && reconnects(true)) {
            connectionState(EnumSet.of(BleDeviceState.RECONNECTING_SHORT_TERM));
            reconnectAttempt(link, true, 1);
        } else {
            connectionState(EnumSet.of(BleDeviceState.DISCONNECTED));
        }
    }

    /** Whether the reconnect filter, the device's or else the manager's, runs this phase. */
    private boolean reconnects(boolean shortTerm) {
        ReconnectFilter filter = reconnectFilter != null ? reconnectFilter : manager.config().reconnectFilter;
        return filter != null && filter.onEvent(new ReconnectFilter.ReconnectEvent(shortTerm));
    }

    private void reconnectAttempt(int attemptLink, boolean shortTerm, int number) {
        StandInRadio.post(() -> {
            if (attemptLink != link) {
                return;
            }
            StandInPeripheral target = reachable();
            if (target != null) {
                linkUp(target);
            } else if (shortTerm && number < SHORT_TERM_ATTEMPTS || !shortTerm && number < LONG_TERM_ATTEMPTS) {
                reconnectAttempt(attemptLink, shortTerm, number + 1);
            } else if (shortTerm && reconnects(false)) {
                connectionState(EnumSet.of(BleDeviceState.DISCONNECTED, BleDeviceState.RECONNECTING_LONG_TERM));
                reconnectAttempt(attemptLink, false, 1);
            } else {
                connectionState(EnumSet.of(BleDeviceState.DISCONNECTED));
            }
        }, shortTerm ? SHORT_TERM_ATTEMPT_MILLIS : LONG_TERM_ATTEMPT_MILLIS);
    }

    /** The listener becomes the device's bond listener. */
    public void bond(BondListener listener) {
        if (listener != null) {
            bondListener = listener;
        }
        if (is(BleDeviceState.BONDED) || bondRun != 0) {
            deliverBond(BondListener.Status.ALREADY_BONDING_OR_BONDED);
            return;
        }
        bondFailures = 0;
        bondAttempt(++bondRun);
    }

    private void bondAttempt(int run) {
        StandInRadio.post(() -> {
            if (run != bondRun) {
                return;
            }
            if (StandInRadio.find(macAddress) != null) {
                bondRun = 0;
                changeState(EnumSet.of(BleDeviceState.BONDED), EnumSet.noneOf(BleDeviceState.class));
                deliverBond(BondListener.Status.SUCCESS);
                return;
            }
            bondFailures++;
            BondRetryFilter retry = manager.config().bondRetryFilter;
            if (retry != null && retry.onEvent(this, bondFailures)) {
                bondAttempt(run);
            } else {
                bondRun = 0;
                deliverBond(BondListener.Status.FAILED);
            }
        }, BOND_MILLIS);
    }

    private void deliverBond(BondListener.Status status) {
        StandInRadio.post(() -> {
            if (bondListener != null) {
                bondListener.onEvent(new BondListener.BondEvent(this, status));
            }
        }, 0);
    }

    /** Forgets the phone's bond; a bond still running is cancelled. */
    public void unbond() {
        if (bondRun != 0) {
            bondRun = 0;
            deliverBond(BondListener.Status.CANCELLED);
        }
        changeState(EnumSet.noneOf(BleDeviceState.class), EnumSet.of(BleDeviceState.BONDED));
    }

    /** The manager forgets the device until it is found or created again. */
    public void undiscover() {
        discovered = false;
        manager.forgetDevice(this);
    }

    /** Forgets the bond and all the manager knew of the device. */
    public void clearAllData() {
        unbond();
        undiscover();
        nameNative = "";
        services.clear();
        characteristics.clear();
    }

    public void write(BleWrite write) {
        write(write, null);
    }

    public void write(BleWrite write, ReadWriteListener listener) {
        request(listener, write.serviceUuid, write.charUuid, target -> target.onWrite(write.charUuid, write.data.clone()) ? write.data.clone() : null);
    }

    public void read(BleRead read) {
        request(read.listener, read.serviceUuid, read.charUuid, target -> target.onRead(read.charUuid));
    }

    /** One event a characteristic, in the order given. */
    public void readMany(List<BleRead> reads) {
        for (BleRead read : reads) {
            read(read);
        }
    }

    public void readRssi(ReadWriteListener listener) {
        request(listener, null, null, target -> new byte[0]);
    }

    private interface Operation {
        /** The event's data, or null when the device refused. */
        byte[] run(StandInPeripheral target);
    }

    private void request(ReadWriteListener listener, UUID serviceUuid, UUID charUuid, Operation operation) {
        int requestLink = link;
        boolean linked = peripheral != null;
        StandInRadio.post(() -> {
            ReadWriteListener.Status status;
            byte[] data = null;
            if (peripheral == null || requestLink != link) {
                status = linked ? ReadWriteListener.Status.CANCELLED : ReadWriteListener.Status.NOT_CONNECTED;
            } else if (charUuid != null && !offers(serviceUuid, charUuid)) {
                status = ReadWriteListener.Status.NO_MATCHING_TARGET;
            } else {
                data = operation.run(peripheral);
                status = data != null ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.REMOTE_GATT_FAILURE;
            }
            int eventRssi = peripheral != null ? peripheral.getRssi() : 0;
            if (listener != null) {
                listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, charUuid, status, data, eventRssi));
            }
        }, 0);
    }

    /** Whether the linked device has the characteristic, in the given service or, without one, in any. */
    private boolean offers(UUID serviceUuid, UUID charUuid) {
        for (Map.Entry<UUID, List<UUID>> service : peripheral.getServices().entrySet()) {
            if ((serviceUuid == null || service.getKey().equals(serviceUuid)) && service.getValue().contains(charUuid)) {
                return true;
            }
        }
        return false;
    }

    public void enableNotify(BleNotify notify) {
        int requestLink = link;
        StandInRadio.post(() -> {
            boolean success = peripheral != null && requestLink == link && offers(notify.serviceUuid, notify.charUuid);
            if (success) {
                subscriptions.put(notify.charUuid, notify);
            }
            deliverNotification(notify.listener, new NotificationListener.NotificationEvent(
                    NotificationListener.Type.ENABLING_NOTIFICATION, notify.charUuid, success, null));
        }, 0);
    }

    public void disableNotify(BleNotify notify) {
        StandInRadio.post(() -> {
            boolean success = subscriptions.remove(notify.charUuid) != null;
            deliverNotification(notify.listener, new NotificationListener.NotificationEvent(
                    NotificationListener.Type.DISABLING_NOTIFICATION, notify.charUuid, success, null));
        }, 0);
    }

    public void enableNotifies(List<BleNotify> notifies) {
        for (BleNotify notify : notifies) {
            enableNotify(notify);
        }
    }

    public void disableNotifies(List<BleNotify> notifies) {
        for (BleNotify notify : notifies) {
            disableNotify(notify);
        }
    }

    /** A value the linked device sent; it reaches the app if the characteristic is enabled. */
    void onNotify(UUID charUuid, byte[] value) {
        int notifyLink = link;
        StandInRadio.post(() -> {
            BleNotify subscription = subscriptions.get(charUuid);
            if (subscription != null && notifyLink == link) {
                deliverNotification(subscription.listener, new NotificationListener.NotificationEvent(
                        NotificationListener.Type.NOTIFICATION, subscription.charUuid, true, value));
            }
        }, 0);
    }

    private void deliverNotification(NotificationListener listener, NotificationListener.NotificationEvent event) {
        NotificationListener target = listener != null ? listener : notificationListener;
        if (target != null) {
            target.onEvent(event);
        }
    }

    /** The connection states become these; BONDED stays as it is. */
    private void connectionState(Set<BleDeviceState> states) {
        changeState(states, EnumSet.complementOf(EnumSet.of(BleDeviceState.BONDED)));
    }

    private void changeState(Set<BleDeviceState> enter, Set<BleDeviceState> exit) {
        EnumSet<BleDeviceState> entered = EnumSet.noneOf(BleDeviceState.class);
        EnumSet<BleDeviceState> exited = EnumSet.noneOf(BleDeviceState.class);
        for (BleDeviceState state : exit) {
            if (!enter.contains(state) && states.remove(state)) {
                exited.add(state);
            }
        }
        for (BleDeviceState state : enter) {
            if (states.add(state)) {
                entered.add(state);
            }
        }
        if (entered.isEmpty() && exited.isEmpty()) {
            return;
        }
        DeviceStateListener.StateEvent event = new DeviceStateListener.StateEvent(this, entered, exited);
        StandInRadio.post(() -> {
            if (stateListener != null) {
                stateListener.onEvent(event);
            }
        }, 0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BleDevice && ((BleDevice) other).macAddress.equals(macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    @Override
    public String toString() {
        return nameNative + " " + macAddress + " " + states;
    }
}

package com.idevicesinc.sweetblue;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in, not part of the BLE library: the device side of the in-memory radio. A stand-in device
 * (lock, key fob, DFU target) extends it, declares its GATT table and answers the phone's reads and
 * writes. While it is in range, scans find it and a BleDevice with its MAC connects to and bonds with it.
 */
public abstract class StandInPeripheral {

    private final String macAddress;
    private String name;
    private int rssi = -60;

    /** The phone's device object while the link is up, else null. */
    BleDevice central;

    protected StandInPeripheral(String macAddress, String name) {
        this.macAddress = macAddress.toUpperCase(Locale.ROOT);
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Out of range, a running link is lost. */
    public void setInRange(boolean inRange) {
        StandInRadio.setInRange(this, inRange);
    }

    public boolean isInRange() {
        return StandInRadio.isInRange(this);
    }

    public boolean isConnected() {
        return central != null;
    }

    /** Sends a notification; the phone gets it if it is connected and has enabled it. */
    public void notify(UUID characteristic, byte[] value) {
        if (central != null) {
            central.onNotify(characteristic, value.clone());
        }
    }

    /** The device drops the link on its own; the phone did not ask for it. */
    public void disconnect() {
        if (central != null) {
            central.onLinkLost();
        }
    }

    /** Runs the given work on the main looper once the current event is done. */
    protected void runLater(Runnable work) {
        StandInRadio.post(work, 0);
    }

    /** Each service with its characteristics, in order; none unless the device has some. */
    protected Map<UUID, List<UUID>> getServices() {
        return Collections.emptyMap();
    }

    /** The value of a characteristic, or null when it can't be read. */
    protected byte[] onRead(UUID characteristic) {
        return null;
    }

    /** Applies a written value; false when the device refuses it. */
    protected boolean onWrite(UUID characteristic, byte[] value) {
        return false;
    }

    protected void onDisconnected() {
    }
}

package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Settings of the manager. The in-memory radio acts on reconnectFilter, bondFilter and
 * bondRetryFilter; the others have nothing to change there and are only kept.
 */
public class BleManagerConfig implements Cloneable {
    public LogOptions loggingOptions;
    public BleScanPower scanPower = BleScanPower.AUTO;
    public boolean autoEnableNotifiesOnReconnect = true;
    public boolean autoBondFixes = true;
    public boolean useGattRefresh = false;
    public boolean undiscoverDeviceWhenBleTurnsOff = true;
    public boolean autoReconnectDeviceWhenBleTurnsBackOn = true;
    public boolean blockingShutdown = false;
    public boolean forceBondDialog = false;
    public BondRetryFilter bondRetryFilter;
    public BondFilter bondFilter;
    public BleDeviceState[] defaultDeviceStates;
    public ReconnectFilter reconnectFilter;

    @Override
    protected BleManagerConfig clone() {
        try {
            return (BleManagerConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * The states a device can be in; several at once (for example CONNECTED, INITIALIZED and BONDED).
 */
public enum BleDeviceState {
    DISCONNECTED,
    CONNECTING_OVERALL,
    CONNECTING,
    BLE_CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    INITIALIZED,
    RECONNECTING_SHORT_TERM,
    RECONNECTING_LONG_TERM,
    BONDED;

    public static BleDeviceState[] VALUES() {
        return values();
    }
}

package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * ON while Bluetooth is on; STARTING_SCAN and SCANNING while a scan runs.
 */
public enum BleManagerState {
    ON,
    STARTING_SCAN,
    SCANNING
}

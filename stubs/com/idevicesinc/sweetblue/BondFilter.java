package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Asked when a device that is not bonded has connected: true bonds it right away.
 */
@FunctionalInterface
public interface BondFilter {
    boolean onEvent(BleDevice device);
}

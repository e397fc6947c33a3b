package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Asked after a bond failed: true tries again.
 */
@FunctionalInterface
public interface BondRetryFilter {
    boolean onEvent(BleDevice device, int failureCount);
}

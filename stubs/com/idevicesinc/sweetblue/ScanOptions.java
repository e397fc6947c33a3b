package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A scan: for a time, periodically (scanning, then pausing, until stopped), or without either
 * until stopped. Its discovery listener becomes the manager's discovery listener when it starts.
 */
public final class ScanOptions {
    Interval scanTime;
    Interval pauseTime;
    ScanFilter filter;
    DiscoveryListener discoveryListener;

    public ScanOptions scanFor(Interval time) {
        scanTime = time;
        pauseTime = null;
        return this;
    }

    public ScanOptions scanPeriodically(Interval scanTime, Interval pauseTime) {
        this.scanTime = scanTime;
        this.pauseTime = pauseTime;
        return this;
    }

    public ScanOptions withScanFilter(ScanFilter filter) {
        this.filter = filter;
        return this;
    }

    public ScanOptions withDiscoveryListener(DiscoveryListener listener) {
        this.discoveryListener = listener;
        return this;
    }
}

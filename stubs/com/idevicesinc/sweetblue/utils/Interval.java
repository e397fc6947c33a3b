package com.idevicesinc.sweetblue.utils;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A span of time.
 */
public final class Interval {
    public static final Interval ONE_SEC = new Interval(1000);
    public static final Interval FIVE_SECS = new Interval(5000);
    public static final Interval TEN_SECS = new Interval(10000);

    private final long millis;

    private Interval(long millis) {
        this.millis = millis;
    }

    public long millis() {
        return millis;
    }
}

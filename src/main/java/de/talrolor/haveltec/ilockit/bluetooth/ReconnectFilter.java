package de.talrolor.haveltec.ilockit.bluetooth;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

/**
 * When a lock that dropped the link is reconnected. A short reconnect follows right after the
 * drop; a long one follows if the short one failed.
 */
public final class ReconnectFilter {

    private ReconnectFilter() {}

    /**
     * The lock's own filter: always the short reconnect, the long one only without battery
     * optimization, whose background scan finds the lock instead.
     */
    public static final com.idevicesinc.sweetblue.ReconnectFilter deviceReconnectFilter =
            event -> event.isShortTerm() || !StartApplication.getSettings().isBatteryOptimizing();

    /**
     * Never reconnects, for a lock that is being forgotten.
     */
    public static final com.idevicesinc.sweetblue.ReconnectFilter noReconnect = event -> false;

    /**
     * Every other device: only the short reconnect, to spare the battery.
     */
    public static com.idevicesinc.sweetblue.ReconnectFilter batteryOptimization() {
        return event -> event.isShortTerm();
    }
}

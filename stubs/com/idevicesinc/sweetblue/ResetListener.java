package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears that the Bluetooth stack was reset (turned off and on again).
 */
@FunctionalInterface
public interface ResetListener {

    void onEvent(ResetEvent e);

    final class ResetEvent {
    }
}

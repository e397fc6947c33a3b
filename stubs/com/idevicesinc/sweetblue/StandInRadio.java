package com.idevicesinc.sweetblue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, not part of the BLE library: the in-memory radio. It holds the stand-in devices in
 * range of the phone; scans and connects of BleManager and BleDevice reach only these. All events
 * reach the app on the main looper.
 */
public final class StandInRadio {

    private static final List<StandInPeripheral> inRange = new ArrayList<>();
    private static Handler handler;

    private StandInRadio() {}

    /** Takes every device out of range and forgets the phone's manager, its devices and listeners. */
    public static void reset() {
        if (BleManager.instance() != null) {
            BleManager.instance().shutdown();
        }
        BleManager.forget();
        for (StandInPeripheral peripheral : new ArrayList<>(inRange)) {
            setInRange(peripheral, false);
        }
        handler = null;
    }

    static void setInRange(StandInPeripheral peripheral, boolean in) {
        if (in && !inRange.contains(peripheral)) {
            inRange.add(peripheral);
            if (BleManager.instance() != null) {
                BleManager.instance().onCameInRange(peripheral);
            }
        } else if (!in && inRange.remove(peripheral)) {
            peripheral.disconnect();
        }
    }

    static boolean isInRange(StandInPeripheral peripheral) {
        return inRange.contains(peripheral);
    }

    static List<StandInPeripheral> inRange() {
        return new ArrayList<>(inRange);
    }

    /** The device in range with this address, or null. */
    public static StandInPeripheral find(String macAddress) {
        for (StandInPeripheral peripheral : inRange) {
            if (peripheral.getMacAddress().equalsIgnoreCase(macAddress)) {
                return peripheral;
            }
        }
        return null;
    }

    static void post(Runnable runnable, long delayMillis) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(runnable, delayMillis);
    }
}

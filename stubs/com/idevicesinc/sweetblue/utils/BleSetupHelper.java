package com.idevicesinc.sweetblue.utils;

import android.app.Activity;

import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerState;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Makes sure Bluetooth is on before the app uses it, then reports whether it is.
 */
public final class BleSetupHelper {

    private BleSetupHelper() {}

    @FunctionalInterface
    public interface ResultListener {
        void onFinished(Result result);
    }

    public static final class Result {
        private final boolean successful;

        Result(boolean successful) {
            this.successful = successful;
        }

        public boolean getSuccessful() {
            return successful;
        }
    }

    public static void runEnabler(BleManager manager, Activity activity, ResultListener listener) {
        if (!manager.is(BleManagerState.ON)) {
            manager.turnOn();
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onFinished(new Result(manager.is(BleManagerState.ON))));
    }
}

/*
 * Declares what the app does with the current lock: connecting, setup, GATT reads, writes and
 * notification subscriptions, plus the lock's long-term key. Callers shown here use it this way.
 * NoBondManagerImpl sends every no-bond frame through the listener-less write and subscribes its
 * two characteristics through subscribeForNoBondServices. It reads getLongTermKey at init, where a
 * null key means pairing must run, and passes the new key to setLongTermKey once bonding
 * completes. Callers null-check the connect listener and the error callback before using them.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.NotificationListener;
import com.idevicesinc.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.common.Observable;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeListener;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectListener;

import java.util.List;
import java.util.UUID;

/**
 * The lock as the app talks to it: connecting, setup, reads, writes and notifications of the
 * current device. Registered listeners hear the results of requests made without their own listener.
 */
public interface LEDevice extends Observable<LEDevice.Listener> {

    interface Listener {
        void onSuccess(ReadWriteListener.ReadWriteEvent event);

        void onFailed(ReadWriteListener.Status status);
    }

    interface TransactionInitListener {
        void onSuccess();

        void onFailed(ReadWriteListener.Status status);
    }

    interface ProgressListener {
        void onProgressStart();

        void onProgressStop(boolean showNotification);
    }

    interface LESubscribeListener {
        void onLockStateChanged(Lockstates lockstate);
    }

    /**
     * NULL is a constant of its own, distinct from a null reference.
     */
    enum DeviceTypes {
        NULL,
        CLASSIC,
        CLASSIC_V2,
        PLUS,
        GPS,
        NON_BOND
    }

    void init();

    void init(List<BleDevice> devices);

    void setUpConnect();

    void reconnectInBackground();

    void reconnect();

    void scanReconnect();

    void scanInBackground();

    void stopInBackgroundScan();

    /**
     * NoBondManagerImpl writes every frame through this overload to AUTH_SERVICE /
     * USER_INPUT_OUTPUT. The lock's answers arrive as notifications, not through a listener here.
     */
    void write(UUID serviceUUID, UUID characteristicUUID, byte[] data);

    void write(UUID serviceUUID, UUID characteristicUUID, byte[] data, Listener listener);

    void read(UUID characteristicUUID);

    void read(UUID characteristicUUID, Listener listener);

    void read(UUID serviceUUID, UUID characteristicUUID);

    void read(UUID serviceUUID, UUID characteristicUUID, Listener listener);

    void readAllCharacteristics(TransactionInitListener transactionInitListener);

    void subscribe(UUID serviceUUID, UUID characteristicUUID, boolean on, NotificationListener notificationListener);

    /**
     * NoBondManagerImpl passes USER_INPUT_OUTPUT and GENERAL_INPUT_OUTPUT with on set to true.
     * Both go to one handler, which tells them apart by the event's characteristic UUID.
     */
    void subscribeForNoBondServices(UUID serviceUUID, UUID[] charUUIDs, boolean on, NotificationListener notificationListener);

    void subscribeAllCharacteristics(boolean on);

    void initDevice(BleDevice device);

    void forgetDevice();

    /**
     * Called right after the do-not-disturb command is written, with true when it is switched on
     * and false when it is switched off.
     */
    void updateLock(boolean isDoNotDisturbModeActivated);

    void activateDoNotDisturbMode();

    void deactivateDoNotDisturbMode();

    SetUpConnectListener getSetUpConnectListener();

    /**
     * LEBond calls bondingError on it after the third failed bond attempt.
     */
    SetUpErrorCallback getSetUpErrorCallback();

    SetUpCreateColorCodeListener getSetUpCreateColorCodeListener();

    /**
     * NoBondManagerImpl.init takes a null result to mean no key is stored, so the next subscribe
     * starts pairing rather than authentication.
     */
    byte[] getLongTermKey();

    /**
     * Receives the new key once the lock reports BONDING_COMPLETED, for a newly set-up lock and
     * for a re-authenticated one.
     */
    void setLongTermKey(byte[] longTermKey);

    LEDeviceState getLEDeviceState();
}

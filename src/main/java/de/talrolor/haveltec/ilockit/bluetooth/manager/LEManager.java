/*
 * Declares how the app drives the phone's Bluetooth through SweetBlue. It covers configuring the
 * manager, scanning for locks, key fobs and DFU targets, switching the radio on and off, and
 * choosing the current lock device. Observers added through Observable receive each manager state
 * event.
 */
package de.talrolor.haveltec.ilockit.bluetooth.manager;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.DiscoveryListener;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.ResetListener;
import com.idevicesinc.sweetblue.ScanOptions;

import de.talrolor.haveltec.ilockit.common.Observable;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;

import java.util.List;

/**
 * The phone's Bluetooth: configuration, scanning and the current device. Registered listeners hear
 * the manager's state changes.
 */
public interface LEManager extends Observable<LEManager.Listener> {

    interface Listener {
        void onManagerStateChanged(ManagerStateListener.StateEvent event);
    }

    void init(Context context);

    void setConfig();

    BleDevice newDevice(String macAddress);

    void close();

    /**
     * NoBondManagerImpl calls this once the lock read from the lock's configuration has been
     * stored in the database, passing that stored lock with the app's settings and key fob.
     */
    void setDevice(Lock lock, Settings keySettings, KeyFob keyFob);

    List<BleDevice> getDevices_List();

    void disconnectFromAllDevices();

    void shutdown();

    void resetBleStack(ResetListener listener);

    void stopAllScanning();

    void toggleBLE(boolean bleOn);

    boolean isBleActive();

    void scan(ScanOptions options);

    void scanAndConnect();

    void scanForKeyFob(DiscoveryListener listener);

    void scanForDfuTarget(DiscoveryListener listener);

    /**
     * Exposes the underlying SweetBlue manager for calls this interface does not wrap.
     */
    BleManager getSweetBlueManager();

    BluetoothLeScanner getLeScanner();

    void registerSetUpErrorCallback(SetUpErrorCallback callback);
}

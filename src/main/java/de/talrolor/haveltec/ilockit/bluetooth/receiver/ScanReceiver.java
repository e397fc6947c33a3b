/*
 * Handles scan-found broadcasts for the saved lock: when a lock is set up outside its default
 * state and no background connect is flagged as running, it takes the BLE devices from the intent
 * and compares the first one's MAC with the last selected device. A match flags a background
 * connect and asks LEService to connect; a mismatch whose Bluetooth name equals the lock's name
 * stores the new MAC, stops scanning and asks LEService to reinitialise and rescan. The
 * IS_BACKGROUND_CONNECT_RUNNING preference is the shared state: connectToFoundDevice sets it, and
 * onReceive does nothing further while it is true.
 */
package de.talrolor.haveltec.ilockit.bluetooth.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.idevicesinc.sweetblue.BleDevice;

import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.LockUtil;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.List;

public class ScanReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ScanReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction on a null intent would throw, so such broadcasts are only logged.
        if (intent == null) {
            Log.w(LOG_TAG, "onReceive: intent is null!");
            return;
        }
        String action = intent.getAction();

        // we are only interested in the ACTION_FOUND intent
        if ("de.talrolor.haveltec.ilockit.ACTION_FOUND".equals(action)) {

            // Without a lock, or with one still in its default state, nothing is scanned or
            // connected; only a warning is logged.
            if (StartApplication.getLock() != null &&
                    !Lock.isSupposedInDefaultState(StartApplication.getLock())) {
                // The flag defaults to false when it was never saved, so the first broadcast is
                // allowed through.
                boolean isBackgroundConnectRunning = SharedPreferencesManager.getInstance().load("IS_BACKGROUND_CONNECT_RUNNING", false);

                if (isBackgroundConnectRunning) {
                    Log.w(LOG_TAG, "onReceive: background connect already running!");
                } else {
                    try {
                        LEManager leManager = LEManagerImpl.getInstance();
                        final List<BleDevice> scanResults = leManager.getSweetBlueManager().getDevices(intent);
                        // Falls back to a fixed default MAC when no device was ever selected.
                        String currentMacAddress = SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE",
                                "60:35:4B:79:D8:0B");

                        if (scanResults != null && scanResults.size() > 0) {
                            // Only the first scan result is compared; any further results are
                            // ignored.
                            boolean foundIli = (scanResults.get(0).getMacAddress()).equals(currentMacAddress);
                            if (foundIli) {
                                connectToFoundDevice(context, scanResults);
                            } else {
                                migrateMacAddressAndInitLe(context, leManager, scanResults);
                            }
                        } else {
                            Log.d(LOG_TAG, "Scan results empty!");
                        }
                    } catch (IllegalStateException ex) {
                        Log.e(LOG_TAG, "onReceive: user has to give background permissions!");
                    } catch (RuntimeException ex) {
                        Log.e(LOG_TAG, "onReceive: user has to give background permissions!");
                    }
                }

            } else {
                Log.w(LOG_TAG, "onReceive: no valid lock set up!");
            }
        }
    }

    private void connectToFoundDevice(Context context, List<BleDevice> scanResults) {
        Log.d(LOG_TAG, "connectToFoundDevice: ILI FOUND WITH MAC: " + scanResults.get(0).getMacAddress());
        // Set before the service starts, so a broadcast arriving meanwhile sees it and returns
        // early.
        SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", true);
        Intent backgroundServiceIntent = new Intent(context, LEService.class);
        backgroundServiceIntent.setAction(LEService.ACTION_INTENT_CONNECT_TO_DISCOVERED_DEVICE);
        context.startService(backgroundServiceIntent);
    }

    private void migrateMacAddressAndInitLe(Context context, LEManager leManager, List<BleDevice> scanResults) {
        if (Utils.isAndroidSOrHigher()) {
            // On Android S and higher, reading the device name needs BLUETOOTH_CONNECT; without it
            // no migration happens.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "Error: missing permission BLUETOOTH_CONNECT!");
                return;
            }
        }

        // If the name is null, the equals check below is false and no migration takes place.
        String macName = scanResults.get(0).getNative().getName();
        String foundMac = scanResults.get(0).getMacAddress();
        Log.e(LOG_TAG, "migrateMacAddressAndInitLe: looking for " +
                SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE",
                        "60:35:4B:79:D8:0B") + ", but found " + foundMac + " and name=" + macName);
        if (StartApplication.getLock().getName().equals(macName)) {
            Log.d(LOG_TAG, "migrateMacAddressAndInitLe: migrating mac.");

            // The new MAC is stored before scanning stops, so the reinitialisation requested next
            // starts from the migrated address.
            LockUtil.migrateMacAddressOfCurrentLock(foundMac, leManager);
            leManager.stopAllScanning();

            Intent backgroundServiceIntent = new Intent(context, LEService.class);
            backgroundServiceIntent.setAction(LEService.ACTION_INTENT_INIT_LE_AND_RESTART_SCAN);
            context.startService(backgroundServiceIntent);
        }
    }
}

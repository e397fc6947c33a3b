/*
 * Static Bluetooth helpers: two checks of whether the app's selected device is connected, plus two
 * builders of MAC address strings. The first check searches the SweetBlue device list and the
 * second searches Android's GATT connected-devices list. Both checks read the selected device from
 * StartApplication and the manager from LEManagerImpl, so that manager must already be
 * initialized.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import java.util.Locale;
import java.util.Random;

public class UtilsLE {

    private static final String LOG_TAG = UtilsLE.class.getName();

    public static boolean isConnectedToSpecificDevice(){
        // The loop stops at the first entry equal to the selected device. If that entry is not in
        // CONNECTED state, the break ends the search and the result is false without looking at
        // later entries.
        for(BleDevice device : LEManagerImpl.getInstance().getSweetBlueManager().getDevices_List()){
            if(device.equals(StartApplication.getDevice())){
                if(device.is(BleDeviceState.CONNECTED)){
                    Log.d(LOG_TAG, "isConnectedToSpecificDevice: yes");
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public static boolean isConnectedToSpecificDeviceNative(){
        LEManager leManager = LEManagerImpl.getInstance();

        // On Android 12 and above without BLUETOOTH_CONNECT, the native list is never queried and
        // the method falls through to return false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            Log.e(LOG_TAG, "Permission BLUETOOTH_CONNECT needed on Android 12 and higher!");
        }else{

            for(BluetoothDevice device : leManager.getSweetBlueManager().getNative().getConnectedDevices(BluetoothProfile.GATT)){
                // Address strings are compared exactly, so both sides must use the same letter
                // case and separators.
                if(device.getAddress().equals(StartApplication.getDevice().getMacAddress())){
                    Log.d(LOG_TAG, "isConnectedToSpecificDeviceNative: true");
                    return true;
                }
            }

        }
        Log.d(LOG_TAG, "isConnectedToSpecificDeviceNative: false");
        return false;
    }

    public static String incrementedMacAddress(String macAddress){
        // Assumes the 17-character colon form: the first 15 characters are kept unchanged and the
        // last two hex digits are parsed. Only the last byte is incremented, and it wraps without
        // carry: ...:FF becomes 256, and the 0xff mask turns it into 0, giving ...:00. The new
        // digits are uppercase.
        String temp = macAddress.substring(0, 15);
        String lastNumbers =macAddress.substring(15);
        int newNumber = Integer.valueOf(lastNumbers,16);
        newNumber += 1;
        newNumber = newNumber & 0xff;
        String newNumbers = String.format(Locale.US, "%02X",newNumber);

        temp += newNumbers;
        return temp;
    }

    public static String randomMacAddress(){
        Random rand = new Random();
        byte[] macAddr;
        macAddr = new byte[6];
        rand.nextBytes(macAddr);
        // Clears the lowest bit of the first byte, which marks the address as unicast; the other
        // 47 bits stay random.
        macAddr[0] = ((byte)(macAddr[0] & (byte) 254));

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0)
                sb.append(":");

            // Formatting a byte with %02x prints negative values as their unsigned two-digit form,
            // so each group is exactly two lowercase characters and the result has 17 characters.
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }
}

package de.talrolor.haveltec.ilockit.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Runtime permissions the app checks or requests.
 */
public class Permissions {

    /**
     * Needed from Android 12 (S) on to scan for and connect to the lock.
     */
    public static final Collection<String> BLUETOOTH_RUNTIME_PERMISSIONS = Collections.unmodifiableList(
            Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT));

    private Permissions() {}

    public static boolean isLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isActivityRecognitionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }
}

package no.nordicsemi.android.dfu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for the DFU library (it talks to a device over Android's Bluetooth, which Robolectric
 * connects to nothing), written from the app's calls. Collects the settings of an update and
 * starts the app's DfuBaseService with them.
 */
public final class DfuServiceInitiator {

    static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.DEVICE_ADDRESS";
    static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.FILE_PATH";
    static final String EXTRA_PRN_ENABLED = "no.nordicsemi.android.dfu.PRN_ENABLED";
    static final String EXTRA_PRN_VALUE = "no.nordicsemi.android.dfu.PRN_VALUE";
    static final String NOTIFICATION_CHANNEL_DFU = "dfu";

    private final String deviceAddress;
    private String filePath;
    private boolean packetReceiptNotificationsEnabled;
    private int numberOfPackets = 12;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /** The update here leaves the phone's bond as it is, so either value has the same result. */
    public DfuServiceInitiator setKeepBond(boolean keep) {
        return this;
    }

    /** Path of the DFU ZIP: manifest.json names each part with its .bin image and .dat init packet. */
    public DfuServiceInitiator setZip(String path) {
        filePath = path;
        return this;
    }

    public DfuServiceInitiator setPacketsReceiptNotificationsEnabled(boolean enabled) {
        packetReceiptNotificationsEnabled = enabled;
        return this;
    }

    /** Packets between two receipts of the device; progress is reported at each receipt. */
    public DfuServiceInitiator setPacketsReceiptNotificationsValue(int number) {
        numberOfPackets = number;
        return this;
    }

    public void start(Context context, Class<? extends DfuBaseService> service) {
        Intent intent = new Intent(context, service);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_PRN_ENABLED, packetReceiptNotificationsEnabled);
        intent.putExtra(EXTRA_PRN_VALUE, numberOfPackets);
        context.startService(intent);
    }

    /** The channel of the notification the service shows while it runs. */
    public static void createDfuNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_DFU, "Firmware update", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}

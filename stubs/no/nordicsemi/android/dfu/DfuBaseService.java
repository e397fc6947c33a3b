/*
 * Unlike the library's service, which is an IntentService that works on a background thread, this
 * one extends Service and runs every step as a post to the main looper, so an update advances only
 * while that looper runs.
 */
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.idevicesinc.sweetblue.StandInPeripheral;
import com.idevicesinc.sweetblue.StandInRadio;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the DFU library (it talks to a device over Android's Bluetooth, which Robolectric
 * connects to nothing), written from the app's calls. The service runs one update per start: it
 * reads the ZIP, finds the device at the given address on the in-memory radio (StandInRadio), sends
 * it each part in packets and hands the part to the device (StandInDfuTarget), reporting every step
 * to the listeners of DfuServiceListenerHelper on the main looper. While it runs it shows a
 * notification that opens getNotificationTarget().
 */
public abstract class DfuBaseService extends Service {

    /**
     * These codes are small plain numbers, unlike the library's error codes, which carry a 0x1000
     * mask, so comparing a reported error with the library's constants does not match.
     */
    private static final int ERROR_FILE_INVALID = 1;
    private static final int ERROR_DEVICE_NOT_FOUND = 2;
    private static final int ERROR_FIRMWARE_REFUSED = 3;
    private static final int ERROR_TYPE_OTHER = 0;

    private static final int NOTIFICATION_ID = 283;
    private static final int PACKET_SIZE = 20;

    /** The steps of the running update; the next one is posted when one is done. */
    private final List<Runnable> steps = new ArrayList<>();
    private Handler handler;

    /** The activity that the update's notification opens. */
    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler(Looper.getMainLooper());
        final String address = intent.getStringExtra(DfuServiceInitiator.EXTRA_DEVICE_ADDRESS);
        int packetsPerReceipt = intent.getBooleanExtra(DfuServiceInitiator.EXTRA_PRN_ENABLED, false)
                ? Math.max(1, intent.getIntExtra(DfuServiceInitiator.EXTRA_PRN_VALUE, 1)) : 1;
        showNotification(address);

        final List<String> parts = new ArrayList<>();
        final Map<String, byte[][]> files = new HashMap<>();
        try {
            // Only a ZIP with manifest.json is read here, unlike the library, which also takes a
            // single BIN or HEX file.
            readZip(intent.getStringExtra(DfuServiceInitiator.EXTRA_FILE_PATH), parts, files);
        } catch (IOException | JSONException | RuntimeException e) {
            steps.add(() -> fail(address, ERROR_FILE_INVALID, "invalid DFU ZIP: " + e));
            next();
            return START_NOT_STICKY;
        }

        steps.add(() -> {
            tell(l -> l.onDeviceConnecting(address));
            if (findTarget(address) == null) {
                fail(address, ERROR_DEVICE_NOT_FOUND, "no DFU target in range at " + address);
                return;
            }
            tell(l -> l.onDeviceConnected(address));
            next();
        });
        steps.add(() -> {
            tell(l -> l.onDfuProcessStarting(address));
            tell(l -> l.onDfuProcessStarted(address));
            next();
        });
        for (int p = 0; p < parts.size(); p++) {
            final int currentPart = p + 1;
            final String part = parts.get(p);
            final byte[] init = files.get(part)[0];
            final byte[] image = files.get(part)[1];
            int packets = (image.length + PACKET_SIZE - 1) / PACKET_SIZE;
            // progress after each receipt of the device, as far as it changes the percentage
            int lastPercent = -1;
            for (int sent = packetsPerReceipt; ; sent += packetsPerReceipt) {
                final int percent = packets == 0 ? 100 : Math.min(sent, packets) * 100 / packets;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    steps.add(() -> {
                        // Speed and average speed are always 0 here, unlike the library, which
                        // reports the measured transfer speed.
                        tell(l -> l.onProgressChanged(address, percent, 0f, 0f, currentPart, parts.size()));
                        next();
                    });
                }
                if (sent >= packets) {
                    break;
                }
            }
            steps.add(() -> {
                tell(l -> l.onFirmwareValidating(address));
                StandInDfuTarget target = findTarget(address);
                if (target == null) {
                    fail(address, ERROR_DEVICE_NOT_FOUND, "DFU target left during the update");
                } else if (!target.onFirmwarePart(part, init, image)) {
                    fail(address, ERROR_FIRMWARE_REFUSED, "the device refused the " + part);
                } else {
                    next();
                }
            });
        }
        steps.add(() -> {
            tell(l -> l.onDeviceDisconnecting(address));
            tell(l -> l.onDeviceDisconnected(address));
            tell(l -> l.onDfuCompleted(address));
            finish();
        });
        next();
        return START_NOT_STICKY;
    }

    /** The device in range at this address, if it takes firmware. */
    private static StandInDfuTarget findTarget(String address) {
        StandInPeripheral device = StandInRadio.find(address);
        return device instanceof StandInDfuTarget ? (StandInDfuTarget) device : null;
    }

    /** Parts in the order of manifest.json, each with its init packet and image. */
    private static void readZip(String path, List<String> parts, Map<String, byte[][]> files) throws IOException, JSONException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), readAll(zip));
            }
        }
        if (!entries.containsKey("manifest.json")) {
            throw new IOException("no manifest.json");
        }
        JSONObject manifest = new JSONObject(new String(entries.get("manifest.json"), StandardCharsets.UTF_8)).getJSONObject("manifest");
        for (Iterator<String> keys = manifest.keys(); keys.hasNext(); ) {
            String part = keys.next();
            JSONObject partFiles = manifest.getJSONObject(part);
            byte[] init = entries.get(partFiles.getString("dat_file"));
            byte[] image = entries.get(partFiles.getString("bin_file"));
            if (init == null || image == null) {
                throw new IOException("missing file of " + part);
            }
            parts.add(part);
            files.put(part, new byte[][]{init, image});
        }
        if (parts.isEmpty()) {
            throw new IOException("no part in manifest.json");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void next() {
        if (!steps.isEmpty()) {
            handler.post(steps.remove(0));
        }
    }

    private void fail(String address, int error, String message) {
        tell(l -> l.onError(address, error, ERROR_TYPE_OTHER, message));
        finish();
    }

    private void finish() {
        steps.clear();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private interface Call {
        void on(DfuProgressListener listener);
    }

    private static void tell(Call call) {
        for (DfuProgressListener listener : DfuServiceListenerHelper.listeners()) {
            call.on(listener);
        }
    }

    private void showNotification(String address) {
        Intent open = new Intent(this, getNotificationTarget());
        open.putExtra(DfuServiceInitiator.EXTRA_DEVICE_ADDRESS, address);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DfuServiceInitiator.NOTIFICATION_CHANNEL_DFU)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Firmware update")
                .setContentText(address)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}

/*
 * Handles the broadcast behind the alarm notification's action. When the STOP_ALARM extra equals
 * ALARM, it sends a stop command to the connected lock over Bluetooth LE and removes the
 * watch-alarm notification. Which command is sent, and on which characteristic, depends on whether
 * the current lock is a no-bond lock.
 */
package de.talrolor.haveltec.ilockit.common.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Notifications;
import de.talrolor.haveltec.ilockit.helper.Utils;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NotificationReceiver.class.getName();
    private LEDevice leDevice;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive: ");
        // Fetched on each broadcast, before stopAlarm writes through it.
        leDevice = LEDeviceImpl.getInstance();
        if (intent != null) {
            String action = intent.getStringExtra("STOP_ALARM");
            Log.d(LOG_TAG, "onReceive: STOP ALARM GET EXTRA  ");
            // Any other value, or a missing extra, only logs.
            if ("ALARM".equals(action)) {
                Log.d(LOG_TAG, "onReceive: STOP ALARM ");
                stopAlarm(context);
            }
        }
    }

    private void stopAlarm(Context context) {
        if (StartApplication.getLock().isNoBond()) {
            NoBondManager noBondManager = NoBondManagerImpl.getInstance();
            // For no-bond locks, the NoBondManager builds a response from the stored Base64 auth
            // id with byte 18 appended, the device-settings response code and payload byte 10. The
            // result is written to the user input/output characteristic of the auth service.
            byte[] resp = noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_DEVICE_SETTINGS, new byte[]{10});
            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, resp);
        } else {
            // Other locks get the single byte 3 written to the alarm characteristic of the main
            // service.
            leDevice.write(Constants.SERVICE, Constants.ALARM, new byte[]{3});
        }

        //remove notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(LOG_TAG, "CANCEL NOTIFICATION");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Notifications.ID_WATCH_ALARM);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(Notifications.ID_WATCH_ALARM);
        }
    }
}

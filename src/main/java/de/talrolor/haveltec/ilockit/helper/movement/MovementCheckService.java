/*
 * Each start puts up a low-priority foreground notification, subscribes the service to lock state
 * changes on the LEDeviceImpl singleton and arms a timeout on the main looper. Either the first
 * lock state callback or the timeout calls stopSelf. onDestroy then cancels the timeout, drops the
 * subscription and removes the notification, so both ways out release all three.
 */
package de.talrolor.haveltec.ilockit.helper.movement;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;

/**
 * Shows in the foreground that the lock checks for movement (lock state 6). It ends with the
 * lock's next lock state, or after a minute.
 */
public class MovementCheckService extends Service implements LEDevice.LESubscribeListener {

    private static final String LOG_TAG = MovementCheckService.class.getName();

    private static final String CHANNEL_RECOGNITION_SERVICE_ID = "NOTIFICATION_CHANNEL_MOVEMENT_CHECK_SERVICE";
    private static final int NOTIFICATION_ID = 123;
    private static final long MAX_CHECK_MILLIS = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable kept in a field, so removeCallbacks finds and cancels exactly the timeout that
     * was posted.
     */
    private final Runnable timeout = this::stopSelf;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service only runs through starts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand: movement check");
        if (Utils.isOreoOrHigher()) {
            NotificationManagerHelper.createMovementCheckForegroundChannel(this);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_RECOGNITION_SERVICE_ID)
                .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_movement_check_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());

        LEDeviceImpl.getInstance().registerLESubscribeListener(this);
        // Removing first restarts the minute on a repeated start: a second start 40 s in moves the
        // end from 60 s to 100 s instead of leaving two timeouts pending.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, MAX_CHECK_MILLIS);
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onLockStateChanged(Lockstates lockstate) {
        Log.d(LOG_TAG, "onLockStateChanged: movement check ended with " + lockstate);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout, so it cannot call stopSelf once the service is gone.
        handler.removeCallbacks(timeout);
        LEDeviceImpl.getInstance().unregisterLESubscribeListener(this);
        stopForeground(true);
    }
}

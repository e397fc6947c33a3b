/*
 * Creates and removes the app's Android notification channels through the system
 * NotificationManager. Each create method builds one channel with a fixed id, a name from string
 * resources and an importance, and registers it. The id strings must match the ones used when
 * posting, as MessagingService does for the Firebase channel. removeOldChannels deletes two
 * retired ids and then the location foreground channel, and a SecurityException from that last
 * deletion becomes the checked RemoveOldChannelsException. NotificationChannel and these calls
 * need Android 8.0 or later.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import de.talrolor.haveltec.ilockit.R;

public class NotificationManagerHelper {

    private static String LOG_TAG = NotificationManagerHelper.class.getName();

    /**
     * Deletes the two legacy channel ids, then delegates to deleteLocationForegroundChannel, so
     * only that last step can throw RemoveOldChannelsException.
     */
    public static void removeOldChannels(Context context) throws RemoveOldChannelsException {
        String CHANNEL_NOTIFICATION_ID1 = "NOTIFY_CHANNEL_01_ID";
        String CHANNEL_NOTIFICATION_ID2 = "NOTIFY_CHANNEL_02_ID";

        Log.d(LOG_TAG, "Removing old notification channels.");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(CHANNEL_NOTIFICATION_ID1);
        notificationManager.deleteNotificationChannel(CHANNEL_NOTIFICATION_ID2);

        deleteLocationForegroundChannel(context);
    }

    public static void deleteLocationForegroundChannel(Context context) throws RemoveOldChannelsException {
        String CHANNEL_LOCATION_SERVICE_ID = "NOTIFICATION_CHANNEL_LOCATION_FORGROUND_SERVICE";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The platform throws SecurityException when a foreground service is still posting to the
        // channel. That case is rethrown as the checked exception, so callers must handle it.
        try {
            notificationManager.deleteNotificationChannel(CHANNEL_LOCATION_SERVICE_ID);
        } catch(SecurityException e) {
            throw new RemoveOldChannelsException("Error on removing old channel CHANNEL_LOCATION_SERVICE_ID.", e);
        }


    }

    public static void createAlertAndWarningChannel(Context context) {
        String CHANNEL_NOTIFICATION_ID = "NOTIFICATION_CHANNEL_WARNING_ID";


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // IMPORTANCE_HIGH lets alerts and warnings make sound and pop onto the screen.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_NOTIFICATION_ID,
                context.getString(R.string.notification_channel_warning_and_alerts_name),
                NotificationManager.IMPORTANCE_HIGH
        );

        notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(context.getColor(R.color.alarmRed));
        notificationChannel.enableVibration(true);
        // The array alternates off and on durations in milliseconds: a 100 ms pause, then 200 ms
        // of vibration, a 300 ms pause and so on, nine entries in total.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void createNoBondErrorChannel(Context context) {
        String CHANNEL_NOTIFICATION_ID = "NOTIFICATION_CHANNEL_NO_BOND_ERRORS";


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Same settings as the warning channel, but with its own id and name, so users can silence
        // bond errors separately.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_NOTIFICATION_ID,
                context.getString(R.string.notification_channel_no_bond_errors),
                NotificationManager.IMPORTANCE_HIGH
        );

        notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(context.getColor(R.color.alarmRed));
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void createLocationForegroundChannel(Context context) {
        String CHANNEL_LOCATION_SERVICE_ID = "NOTIFICATION_CHANNEL_LOCATION_FORGROUND_SERVICE";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // IMPORTANCE_LOW keeps the ongoing foreground-service notification silent. The id is the
        // same one deleteLocationForegroundChannel removes, so calling that method undoes this
        // one.
        notificationManager.createNotificationChannel(new NotificationChannel(
                CHANNEL_LOCATION_SERVICE_ID,
                context.getString(R.string.notification_channel_location_forground_service_name),
                NotificationManager.IMPORTANCE_LOW
        ));
    }

    public static void createMovementCheckForegroundChannel(Context context) {
        String CHANNEL_RECOGNITION_SERVICE_ID = "NOTIFICATION_CHANNEL_MOVEMENT_CHECK_SERVICE";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Another low-importance channel for a foreground-service notification, kept apart from
        // the location channel under its own id.
        notificationManager.createNotificationChannel(new NotificationChannel(
                CHANNEL_RECOGNITION_SERVICE_ID,
                context.getString(R.string.notification_channel_movement_check_forground_service_name),
                NotificationManager.IMPORTANCE_LOW
        ));
    }

    public static void createLEServiceChannel(Context context) {
        String CHANNEL_LE_SERVICE_ID = "NOTIFY_CHANNEL_LE_SERVICE_ID";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(new NotificationChannel(
                CHANNEL_LE_SERVICE_ID,
                context.getString(R.string.channel_le_service_name),
                NotificationManager.IMPORTANCE_LOW
        ));
    }

    public static void createFirebaseChannel(Context context) {
        //Create the Notification Channel


        String CHANNEL_ID = "NOTIFICATION_CHANNEL_FIREBASE_ID";



        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The id must equal CHANNEL_ID in MessagingService.showFirebaseNotification, which calls
        // this right before posting. High importance makes pushes pop up, and unlike the warning
        // channels this one is given no description.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_firebase_name),
                NotificationManager.IMPORTANCE_HIGH
        );


        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(context.getColor(R.color.alarmRed));
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * A checked wrapper, so callers of removeOldChannels must handle a failed channel deletion;
     * the platform's exception is kept as the cause.
     */
    public static class RemoveOldChannelsException extends Exception {

        public RemoveOldChannelsException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

/*
 * Receives Firebase Cloud Messaging pushes and acts on them in onMessageReceived. A data message
 * carrying messageCommand either starts the live tracking screen or refreshes a lock's GPS
 * subscription expiry. A message without that key but with a notification part is shown as a
 * system notification that opens HomeActivity with ad dialog extras. The subscription refresh runs
 * through UseCaseUpdateGpsSubscription, whose callback copies the new expiry onto the app's
 * current lock and then hands it to the single static GpsSubscriptionUpdateListener, if one is
 * registered. Registering replaces any earlier listener, and unregistering clears it.
 */
package de.talrolor.haveltec.ilockit.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;

public class MessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = MessagingService.class.getName();

    /**
     * Static and shared by every instance of the service, so it holds at most one listener at a
     * time. It is read inside the asynchronous subscription callback, so a listener is reached
     * only if it is still registered when the result arrives.
     */
    private static GpsSubscriptionUpdateListener gpsSubscriptionUpdateListener;

    /**
     * Every notification posted here uses this id, so a new push replaces the one still shown
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 155;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i(LOG_TAG, "onMessageReceived: " + remoteMessage.getData());

        // A message counts as a command only when this key is present; without it the notification
        // branch runs, when the message has a notification part.
        if(remoteMessage.getData().get("messageCommand") != null) {

            // Each branch parses the command string again, and a value that is not an integer
            // makes Integer.valueOf throw NumberFormatException. Commands other than 0, 1 and 3
            // match no branch and are ignored.
            if(Integer.valueOf(remoteMessage.getData().get("messageCommand")) == 0) {
                Intent liveTracking = new Intent(this, LiveTrackingActivity.class);
                liveTracking.putExtra("deviceId", remoteMessage.getData().get("deviceId"));
                liveTracking.putExtra("timestamp", remoteMessage.getData().get("timestamp"));

                // A service is not an Activity, so NEW_TASK is needed to start one from here.
                // CLEAR_TASK drops the activities the app's task already holds, so the tracking
                // screen becomes its only entry.
                liveTracking.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(liveTracking);
            } else if(Integer.valueOf(remoteMessage.getData().get("messageCommand")) == 1) {
                // nothing to do for this command
            } else if(Integer.valueOf(remoteMessage.getData().get("messageCommand")) == 3) {
                Log.d(LOG_TAG, "onMessageReceived: GPS subscription extended!");

                handleGpsSubscriptionMessage(remoteMessage);


            }
        } else if (remoteMessage.getNotification() != null) {
            // Title and body come from the notification part, while the ad dialog fields come from
            // the data map. A missing data key gives null, which is passed on as a null extra.
            showFirebaseNotification(
                    getApplicationContext(),
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("imageUrl"),
                    remoteMessage.getData().get("buttonUrl"),
                    remoteMessage.getData().get("buttonText"),
                    remoteMessage.getData().get("dialogMessage")
            );
        }



    }


    /**
     * Shows the received notification. Tapping it opens the HomeActivity, which
     * gets the ad dialog content as extras.
     *
     * @param context
     * @param title of notification
     * @param message text of notification
     * @param imageUrl image of the ad dialog
     * @param buttonUrl url opened by the dialog button
     * @param buttonText text of the dialog button
     * @param dialogMessage content of the dialog
     */
    private void showFirebaseNotification(Context context, String title, String message, String imageUrl, String buttonUrl, String buttonText, String dialogMessage) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("buttonText", buttonText);
        intent.putExtra("buttonUrl", buttonUrl);
        intent.putExtra("dialogMessage", dialogMessage);


        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Building the back stack from HomeActivity's declared parents makes back navigation from
        // the opened screen walk through those parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intent);
        // With this fixed request code and FLAG_UPDATE_CURRENT, one PendingIntent is kept and its
        // extras are replaced by the latest ad content on each call.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                131, // some number of choice
                PendingIntent.FLAG_UPDATE_CURRENT);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    //If phone sdk version is at least android 8.0
            String CHANNEL_ID = "NOTIFICATION_CHANNEL_FIREBASE_ID";

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android 8.0 and later a notification posted to a channel that does not exist is
            // not shown, so the channel is created before notify. The id here must match the one
            // createFirebaseChannel uses.
            NotificationManagerHelper.createFirebaseChannel(context);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setChannelId(CHANNEL_ID);
            builder.setContentIntent(pendingIntent);
            try {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {    //If phone sdk version < android 8.0
            // Before Android 8.0 there are no channels and the channel id is ignored, so the
            // notification is posted straight through NotificationManagerCompat.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_FIREBASE_ID")
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setContentTitle(title)
                    .setContentText(message);
            builder.setContentIntent(pendingIntent);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(NOTIFICATION_ID, builder.build());

        }
    }

    private void filterMessage(String message, String timestamp) {
        String[] split = message.split("#");


        Log.d(LOG_TAG, "filterMessage: " + split[1]);


        for(String s: split) {
            Log.d(LOG_TAG, "filterMessage: \n" + s);
        }
    }

    /**
     * Builds a Lock holding only the pushed deviceId as its id and asks the use case to fetch that
     * device's current expiry. The result comes back asynchronously through the listener set here,
     * which must be set before updateExpireDate runs. A missing deviceId leaves the id null and
     * ends in onSubscriptionUpdateError.
     */
    private void handleGpsSubscriptionMessage(RemoteMessage remoteMessage) {
        Lock lock = new Lock();
        UseCaseUpdateGpsSubscription useCaseUpdateGpsSubscription = new UseCaseUpdateGpsSubscription();

        lock.setLockId(remoteMessage.getData().get("deviceId"));

        useCaseUpdateGpsSubscription.setListener(new UseCaseUpdateGpsSubscription.UpdateGpsSubscriptionListener() {
            @Override
            public void onSubscriptionUpdated(Lock lock) {
                // The in-memory copy of the lock held by StartApplication gets the new expiry only
                // when the pushed device is that lock. A push for another lock only reaches the
                // registered listener.
                if(lock.getLockId().equals(StartApplication.getLock().getLockId())) {
                    StartApplication.getLock().setExpireDate(lock.getExpireDate());
                }

                if (gpsSubscriptionUpdateListener != null) {
                    gpsSubscriptionUpdateListener.onGpsSubscriptionUpdated(lock);
                }
            }

            @Override
            public void onSubscriptionUpdateError(Exception e) {
                // Failures are only logged, and the registered listener hears nothing about them.
                Log.e(LOG_TAG, "Error retrieving GPS subscription date!", e);
            }
        });

        useCaseUpdateGpsSubscription.updateExpireDate(lock);



    }

    /**
     * Replaces any previously registered listener. Pair it with
     * unregisterSubscriptionUpdateListener so the static field stops referencing the caller.
     */
    public static void registerSubscriptionUpdateListener(GpsSubscriptionUpdateListener gpsSubscriptionUpdateListener) {
        MessagingService.gpsSubscriptionUpdateListener = gpsSubscriptionUpdateListener;
    }

    public static void unregisterSubscriptionUpdateListener() {
        gpsSubscriptionUpdateListener = null;
    }

    /**
     * Callback for code that shows the GPS subscription; it receives the lock carrying its
     * refreshed expire date.
     */
    public interface GpsSubscriptionUpdateListener {
        void onGpsSubscriptionUpdated(Lock lock);
    }
}

package de.talrolor.haveltec.ilockit.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.notification.NotificationActivity;
import de.talrolor.haveltec.ilockit.common.receiver.NotificationReceiver;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;

/**
 * Notifications about the lock: alarm, recorded alarm times, low battery and lock errors. Alarms
 * and warnings use the warning channel; lock errors, and a no-bond lock's low battery, the lock
 * error channel. Both are created here before use (Android 8.0 and higher).
 */
public class Notifications {

    private static final String LOG_TAG = Notifications.class.getName();

    private static final String CHANNEL_WARNING_ID = "NOTIFICATION_CHANNEL_WARNING_ID";
    private static final String CHANNEL_NO_BOND_ERRORS_ID = "NOTIFICATION_CHANNEL_NO_BOND_ERRORS";

    /** NotificationReceiver cancels this id when it stops the alarm. */
    public static final int ID_WATCH_ALARM = 110;
    private static final int ID_PRE_ALARM = 111;
    private static final int ID_BATTERY_LOW = 112;
    private static final int ID_ERROR = 113;

    /**
     * The lock raised the alarm. A tap opens the alarm screen, the action stops the alarm.
     */
    public static void showWatchAlarmNotification(Context context) {
        Intent stopIntent = new Intent(context, NotificationReceiver.class);
        stopIntent.putExtra("STOP_ALARM", "ALARM");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, ID_WATCH_ALARM, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent alarmIntent = new Intent(context, AlarmActivity.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent alarmPendingIntent = PendingIntent.getActivity(context, ID_WATCH_ALARM, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = builder(context, CHANNEL_WARNING_ID,
                context.getString(R.string.history_entry_alarm), context.getString(R.string.notification_alarm_text))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(alarmPendingIntent)
                .addAction(R.drawable.ic_bell_outline_black, context.getString(R.string.notification_alarm_stop), stopPendingIntent);
        post(context, ID_WATCH_ALARM, builder);
    }

    /**
     * The alarm times a plus lock recorded, one a line.
     */
    public static void showPreAlarmNotification(String text, Context context) {
        NotificationCompat.Builder builder = builder(context, CHANNEL_WARNING_ID,
                context.getString(R.string.notification_pre_alarm_title), text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(openApp(context, ID_PRE_ALARM));
        post(context, ID_PRE_ALARM, builder);
    }

    /**
     * The lock's battery is low; a no-bond lock reports it on its error channel.
     */
    public static void showBatteryLow(Context context, boolean isNoBond) {
        NotificationCompat.Builder builder = builder(context, isNoBond ? CHANNEL_NO_BOND_ERRORS_ID : CHANNEL_WARNING_ID,
                context.getString(R.string.notification_battery_low_title), context.getString(R.string.notification_battery_low_text))
                .setContentIntent(openApp(context, ID_BATTERY_LOW));
        post(context, ID_BATTERY_LOW, builder);
    }

    /**
     * The lock failed to open or close. A tap opens the help page behind the link.
     */
    public static void showErrorControllNotification(String title, String text, String link, Context context) {
        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent linkPendingIntent = PendingIntent.getActivity(context, ID_ERROR, linkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = builder(context, CHANNEL_NO_BOND_ERRORS_ID, title, text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(linkPendingIntent);
        post(context, ID_ERROR, builder);
    }

    private static NotificationCompat.Builder builder(Context context, String channelId, String title, String text) {
        if (Utils.isOreoOrHigher()) {
            if (CHANNEL_WARNING_ID.equals(channelId)) {
                NotificationManagerHelper.createAlertAndWarningChannel(context);
            } else {
                NotificationManagerHelper.createNoBondErrorChannel(context);
            }
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                .setColor(ContextCompat.getColor(context, R.color.alarmRed))
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
    }

    /**
     * Opens the app through NotificationActivity, which needs extras to hand on.
     */
    private static PendingIntent openApp(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        return PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context context, int id, NotificationCompat.Builder builder) {
        Log.d(LOG_TAG, "post notification " + id);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}

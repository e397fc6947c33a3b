/*
 * Tests the push side of the app: the topics the splash screen subscribes to, and how
 * MessagingService handles data messages. deliver builds the intent the push library sends for a
 * message, with the data as extras and an optional notification bundle. It then starts the service
 * and idles the app, so the handling is done before any assert runs. With command 3 the service
 * fetches the lock's expiry date from the server and stores it, and with command 0 it starts live
 * tracking. A message without a command shows a notification only when it has a notification part.
 */
package de.talrolor.haveltec.ilockit.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.SplashActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllGPSLocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import standin.server.StandInServer;

/** Push topics and the push messages MessagingService receives. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void splashSubscribesTheTopicsOfThePhonesLanguage() {
        Locale locale = Locale.getDefault();
        // The default locale is set to German here and restored in finally, so other tests keep
        // their locale even when an assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try (ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup()) {
            app.idle();
            Set<String> topics = FirebaseMessaging.getInstance().getTopics();
            // Both named topics must be present and every topic must start with de_, so no topic
            // of another language is subscribed.
            assertTrue(topics.toString(), topics.containsAll(List.of("de_android", "de_battery_optimizing_on")));
            assertTrue(topics.stream().allMatch(topic -> topic.startsWith("de_")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void command3StoresTheExpiryDateTheServerHolds() {
        StandInServer server = AppFixture.signIn(app);
        Lock lock = new Lock("C0:FF:EE:00:00:05");
        lock.setLockId("1001");
        lock.setGPS(true);
        // An old expiry date on the stored lock, which the message must replace with the server's
        // date.
        lock.setExpireDate("2020-01-01T00:00:00.000+0000");
        StartApplication.setLock(AppFixture.store(app, lock));
        // The server's date lies two days in the past and uses the pattern the lock stores, so the
        // assertions below compare the exact text.
        String extended = ZonedDateTime.now(ZoneOffset.UTC).minusDays(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        server.setExpiryDate(1001, extended);
        List<Lock> told = new ArrayList<>();
        // The listener receives the updated Lock, and a non-empty list shows the update arrived.
        MessagingService.registerSubscriptionUpdateListener(told::add);

        // deviceId matches the lock id 1001 that is set on the lock and on the server.
        deliver(Map.of("messageCommand", "3", "deviceId", "1001"), null);
        app.waitUntil("the listener", () -> !told.isEmpty());
        assertEquals(extended, told.get(0).getExpireDate());
        assertEquals(extended, StartApplication.getLock().getExpireDate());

        // Database tasks run one after the other, so this reads after the update.
        String[] stored = new String[1];
        new DbGetAllGPSLocks(locks -> stored[0] = locks.get(0).getExpireDate()).execute();
        app.waitUntil("the stored lock", () -> stored[0] != null);
        assertEquals(extended, stored[0]);
    }

    @Test
    public void command0OpensLiveTrackingForTheDeviceFromTheTime() {
        // The timestamp must reach the activity unchanged, as the extras check below shows.
        deliver(Map.of("messageCommand", "0", "deviceId", "1001", "timestamp", "2026-05-01T10:00:00Z"), null);

        // getNextStartedActivity returns the intent the service started, without running the
        // activity.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveTrackingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1001", started.getStringExtra("deviceId"));
        assertEquals("2026-05-01T10:00:00Z", started.getStringExtra("timestamp"));
        // Masking checks that both flags are set and ignores any other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void messageWithoutCommandShowsItsNotificationWhichOpensHomesAdDialog() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A data message without a command and without a notification part shows nothing.
        deliver(Map.of("dialogMessage", "Winter service"), null);
        // The shadow counts the notifications shown, so zero means the data-only message showed
        // nothing.
        assertEquals(0, shadowOf(notifications).size());

        Bundle part = new Bundle();
        part.putString("title", "Winter check");
        part.putString("body", "Book a service");
        deliver(Map.of("dialogMessage", "Winter service", "buttonText", "Book", "buttonUrl", "https://shop.example/service"), part);

        // The notification is looked up by MessagingService.NOTIFICATION_ID, the id the service
        // posts it under.
        Notification shown = shadowOf(notifications).getNotification(MessagingService.NOTIFICATION_ID);
        assertEquals("Winter check", shadowOf(shown).getContentTitle().toString());
        // The pending intent can hold several intents, and the last one is the activity that ends
        // up on top.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent home = opens[opens.length - 1];
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The extras tell HomeActivity to open its ad dialog with the message's dialog text and
        // button label.
        assertTrue(home.getBooleanExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", false));
        assertEquals("Winter service", home.getStringExtra("dialogMessage"));
        assertEquals("Book", home.getStringExtra("buttonText"));
    }

    /** As the push service hands a message to the app. */
    private void deliver(Map<String, String> data, Bundle notification) {
        Context context = RuntimeEnvironment.getApplication();
        // The action and target class match what the push library sends a
        // FirebaseMessagingService, so the service handles the intent as a received message.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(context, MessagingService.class);
        // Each data entry becomes a string extra, the form that a data message's fields take in
        // the intent.
        data.forEach(intent::putExtra);
        if (notification != null) {
            // Under RemoteMessage.NOTIFICATION the bundle becomes the message's notification part,
            // with its title and body.
            intent.putExtra(RemoteMessage.NOTIFICATION, notification);
        }
        context.startService(intent);
        // Idling lets the service finish handling before the caller asserts.
        app.idle();
    }
}

/*
 * Runs the network code against a StandInServer signed in through AppFixture. The first test
 * stores a GPS lock, ends the server's sessions and resets the label migration flag. It then runs
 * the application's onCreate again and expects a renewed session that sends the lock's nickname as
 * its label. The second test runs NetworkWorker through WorkManager and checks that the lock is
 * linked to the account, with its auth id and long-term key on the server. gpsLock builds the
 * locks, account reads the server-side attributes and state reads a work request's state.
 */
package de.talrolor.haveltec.ilockit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * What network/ does on its own, against the stand-in server: the session renewal at a start, the
 * workers. Sign-in, labels, unlinking, firmware and positions are shown by the screens' tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void startWithAStoredCookieRenewsTheExpiredSessionAndSendsTheLabels() {
        StandInServer server = AppFixture.signIn(app);
        Lock lock = gpsLock("GPS Lock", "C0:FF:EE:00:00:05", 5);
        lock.setLockId("1001");
        lock.setNickName("Green bike");
        AppFixture.store(app, lock);
        // Ending the sessions makes the stored cookie invalid, so the start must renew the session
        // before it sends labels.
        server.endSessions();
        // Marks the label migration as not done, which is what makes the start send the nickname.
        SharedPreferencesManager.getInstance().save("IS_LABEL_MIGRATION_DONE", false);

        // The app's next start, with the cookie of the session that has ended stored.
        RuntimeEnvironment.getApplication().onCreate();
        // Resets the process-wide default handler after onCreate, so any handler the start set
        // there does not carry into later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);

        // The label is read from the attributes under key 7; see account.
        app.waitUntil("the label on the server", () -> new JsonPrimitive("Green bike").equals(account(server, 1001).get("label")));
        assertTrue(SharedPreferencesManager.getInstance().load("IS_LABEL_MIGRATION_DONE", false));
    }

    @Test
    public void networkWorkerLinksTheLockToTheAccountWithItsKey() {
        StandInServer server = AppFixture.signIn(app);
        Lock lock = AppFixture.store(app, gpsLock("Garage Lock", "C0:FF:EE:00:00:09", 12));
        StartApplication.setLock(lock);

        OneTimeWorkRequest link = OneTimeWorkRequest.from(NetworkWorker.class);
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        workManager.enqueue(link);
        app.waitUntil("the link", () -> state(workManager, link).isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, state(workManager, link));
        // The worker records the link in preferences under the lock's name followed by
        // _DEVICE_LINKED.
        assertTrue(SharedPreferencesManager.getInstance().load("Garage Lock_DEVICE_LINKED", false));

        JsonObject own = account(server, Integer.parseInt(StartApplication.getLock().getLockId()));
        // The server holds authId as the decimal number, while the lock stores it Base64-encoded.
        assertEquals("12", own.get("authId").getAsString());
        // The server receives the key as Base64 without line breaks.
        assertEquals(Base64.encodeToString(lock.getLongTermKey(), Base64.NO_WRAP), own.get("ltk").getAsString());
    }

    /** A GPS lock as the sign-in stores it, paired under this auth id. */
    private static Lock gpsLock(String name, String mac, int authId) {
        Lock lock = new Lock(mac);
        lock.setName(name);
        lock.setNickName(name);
        lock.setGPS(true);
        lock.setNoBond(true);
        lock.setPersCode("012310");
        // Base64.DEFAULT ends the text with a line break, and the stored auth id keeps that form.
        lock.setAuthId(Base64.encodeToString(new byte[]{(byte) authId}, Base64.DEFAULT));
        lock.setUniqueGPSId(Base64.encodeToString(mac.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        // The key's last byte equals the auth id, so each lock built here gets its own 16-byte
        // key.
        lock.setLongTermKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, (byte) authId});
        return lock;
    }

    /** The user's own attributes of the device on the stand-in server. */
    private static JsonObject account(StandInServer server, int deviceId) {
        // Reads the object stored under key 7 in the device's attributes.
        return server.getDevice(deviceId).getAsJsonObject("attributes").getAsJsonObject("7");
    }

    private static WorkInfo.State state(WorkManager workManager, OneTimeWorkRequest request) {
        // Waits for the WorkInfo future on another thread and joins the result there. Any failure
        // while waiting becomes an AssertionError.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return workManager.getWorkInfoById(request.getId()).get().getState();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).join();
    }
}

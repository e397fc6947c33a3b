/*
 * Checks the re-pairing flow of no-bond locks with Robolectric: a lock that refuses the stored key
 * makes Home start NBReauthenticationActivity, whether the refusal happens while Home is open or
 * before Home opens. reauthenticateFromHome() runs the whole flow: Home first, then the
 * re-authentication screen with the intent Home started, pressing the lock's button and paging
 * through toSearchPage() to the success pages. The tests then check the new long-term key in the
 * database, in NoBondManagerImpl and, for GPS locks after signIn, on the account's server device.
 * They also cover the search error and the error page after a refused key upload.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import static de.talrolor.haveltec.ilockit.AppFixture.click;
import static de.talrolor.haveltec.ilockit.AppFixture.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonObject;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import standin.lock.StandInLock;

/**
 * Pairing a known no-bond lock again. The stand-in locks here are new to the phone: they refuse
 * the key the app keeps for them, as a lock does that no longer knows the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class NBReauthenticationTest {

    /**
     * The key stored with each known lock before re-pairing; the tests only check that a new key
     * has replaced it.
     */
    private static final byte[] OLD_KEY = new byte[32];

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void lockThatForgotThePhoneIsPairedAgainAndTakesTheNewKey() {
        StandInLock lock = inRange(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:03");
        // Stored as a known lock with authId 1 and OLD_KEY, so Home connects to it and the lock's
        // refusal starts the flow.
        AppFixture.store(app, knownLock(lock, StandInLock.DEFAULT_NAME, 1, OLD_KEY, false));

        Intent home = reauthenticateFromHome(lock);
        // Only one lock is stored, so index 0 is this lock; its key must differ from OLD_KEY and
        // match the key the manager now holds.
        byte[] newKey = AppFixture.query(db -> db.lockDao().getAllLocks()).get(0).getLongTermKey();
        assertFalse(Arrays.equals(OLD_KEY, newKey));
        assertArrayEquals(newKey, NoBondManagerImpl.getInstance().getLongTermKey());

        // the link drops, and the app's next connect authenticates with the new key
        try (ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup()) {
            // Lets Home, opened with the intent the flow returned, finish its start-up before the
            // link is dropped.
            app.idle();
            lock.disconnect();
            app.idle();
            // Right after the drop the manager is no longer authenticated; the wait that follows
            // needs a new connect that succeeds with the new key.
            assertFalse(NoBondManagerImpl.getInstance().isAuthenticated());
            app.waitUntil("authenticated", () -> NoBondManagerImpl.getInstance().isAuthenticated());
            assertTrue(visible(controller.get(), R.id.home_activity_lock_controll_btn));
            // No activity was started, so the reconnect with the new key did not lead to another
            // re-authentication.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    /** The lock refused the key when the service reconnected it with no screen open; Home, opened later, hears it. */
    @Test
    public void refusalWhileNoScreenWasOpenStartsTheReauthenticationWhenHomeOpens() {
        StandInLock lock = inRange(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:03");
        Lock known = AppFixture.store(app, knownLock(lock, StandInLock.DEFAULT_NAME, 1, OLD_KEY, false));
        // loadIntoApp sets up the device the way Home would, without opening Home; heard collects
        // the no-bond statuses reported from now on.
        loadIntoApp(known);
        List<NoBondStatus> heard = AppFixture.noBondStatuses();
        // Reconnects with no activity alive, so the refusal happens with no screen to show it.
        LEDeviceImpl.getInstance().reconnect();
        app.waitUntil("the key refused", () -> !heard.isEmpty());
        // The refusal leaves the link itself connected.
        assertTrue(lock.isConnected());

        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            // Home, opened only now, must still act on the earlier refusal and start the
            // re-authentication screen.
            app.waitUntil("re-authentication started", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
            assertEquals(NBReauthenticationActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void gpsLockKeyIsSyncedToTheServer() {
        AppFixture.signIn(app);
        // The server's key for device 1001 is read after signIn and stored, decoded, as the lock's
        // key, so the local key and the server key start out equal.
        String seededKey = account(1001).get("ltk").getAsString();
        StandInLock lock = inRange(StandInLock.Type.NO_BOND_GPS, "C0:FF:EE:00:00:05");
        Lock known = knownLock(lock, "GPS Lock", 5, Base64.decode(seededKey, Base64.NO_WRAP), true);
        known.setLockId("1001");
        AppFixture.store(app, known);

        reauthenticateFromHome(lock);
        Lock stored = AppFixture.query(db -> db.lockDao().getAllLocks()).get(0);
        JsonObject synced = account(1001);
        // After re-pairing the server must hold a different key, equal to the stored one encoded
        // in Base64 without line breaks.
        assertNotEquals(seededKey, synced.get("ltk").getAsString());
        assertEquals(Base64.encodeToString(stored.getLongTermKey(), Base64.NO_WRAP), synced.get("ltk").getAsString());
        // authId is synced as the decimal string of the first decoded byte of the stored authId;
        // for a one-byte authId of 5 that is "5".
        assertEquals(String.valueOf(Base64.decode(stored.getAuthId(), Base64.DEFAULT)[0]), synced.get("authId").getAsString());
    }

    /** The restarted flow leaves the finished one no listener: its next failure is shown once, by the new page. */
    @Test
    public void failedKeyUploadShowsTheErrorPageAgainAfterItsRestart() {
        AppFixture.signIn(app);
        StandInLock lock = inRange(StandInLock.Type.NO_BOND_GPS, "C0:FF:EE:00:00:06");
        // a lock id the account does not hold: the server refuses the key
        Lock known = knownLock(lock, "GPS Lock", 1, OLD_KEY, true);
        known.setLockId("1002");
        AppFixture.store(app, known);
        // Sets the device up directly, so the re-authentication screen is opened without going
        // through Home.
        loadIntoApp(known);

        // null in the first run lets Robolectric build the screen with its default intent; the
        // second run uses the intent the error button started.
        Intent restart = null;
        // Two runs: the first reaches the error page from a fresh start, the second from the
        // restart the first run asked for, and each must show the error page.
        for (int run = 0; run < 2; run++) {
            try (ActivityController<NBReauthenticationActivity> reauth = Robolectric.buildActivity(NBReauthenticationActivity.class, restart).setup()) {
                lock.pressButton();
                toSearchPage(reauth.get());
                app.waitUntil("error page", () -> visible(reauth.get(), R.id.fragment_nb_reauthentication_general_error_btn));
                // a listener the finished flow left would have sent a key too, and its answer would reach that flow
                app.waitUntil("the key uploads answered", app::requestsAnswered);
                // The error button restarts the flow; the started intent must target this same
                // activity and is reused by the next run.
                click(app, reauth.get(), R.id.fragment_nb_reauthentication_general_error_btn);
                restart = shadowOf(reauth.get()).getNextStartedActivity();
                assertEquals(NBReauthenticationActivity.class.getName(), restart.getComponent().getClassName());
            }
        }
    }

    @Test
    public void searchWithoutTheLockShowsTheSearchError() {
        // Never put in range, so the search cannot find it.
        StandInLock lock = new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:03");
        loadIntoApp(knownLock(lock, StandInLock.DEFAULT_NAME, 1, OLD_KEY, false));
        try (ActivityController<NBReauthenticationActivity> reauth = Robolectric.buildActivity(NBReauthenticationActivity.class).setup()) {
            toSearchPage(reauth.get());
            // Waits with waitOnTimers until the restart-scan button of the search error is shown;
            // the page must also leave help and cancel visible.
            app.waitOnTimers("search error", () -> visible(reauth.get(), R.id.fragment_nb_reauthentication_restart_scan_btn));
            assertTrue(visible(reauth.get(), R.id.activity_nb_reauthentication_help_btn));
            assertTrue(visible(reauth.get(), R.id.activity_nb_reauthentication_cancel_btn));
        }
    }

    /** Home connects, the lock refuses the key, and the re-authentication runs to its end. */
    private Intent reauthenticateFromHome(StandInLock lock) {
        Intent next;
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            // peek waits without taking the intent; get then takes it, so it is not seen again.
            app.waitUntil("re-authentication started", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
            next = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(NBReauthenticationActivity.class.getName(), next.getComponent().getClassName());
        }
        // Home is closed first, and the re-authentication screen is built from the intent Home
        // started.
        try (ActivityController<NBReauthenticationActivity> reauth = Robolectric.buildActivity(NBReauthenticationActivity.class, next).setup()) {
            // The button is pressed before the pages are stepped through, so the search runs
            // against a lock whose button is already pressed.
            lock.pressButton();
            toSearchPage(reauth.get());
            app.waitUntil("paired", () -> visible(reauth.get(), R.id.fragment_nb_reauthentication_success_btn));
            click(app, reauth.get(), R.id.fragment_nb_reauthentication_success_btn);
            // Two success pages: the first button leads on and the second goes to Home, whose
            // intent is returned for the caller to open.
            click(app, reauth.get(), R.id.fragment_nb_reauthentication_success_to_home_btn);
            Intent home = shadowOf(reauth.get()).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            return home;
        }
    }

    private void toSearchPage(NBReauthenticationActivity activity) {
        // Idles first so that the first page exists, then answers the pages in order: lock open,
        // the next instruction step, and yes on the taster page, which leads to the search.
        app.idle();
        click(app, activity, R.id.fragment_nb_reauthentication_options_lock_open_btn);
        click(app, activity, R.id.fragment_nb_reauthentication_instruction_steps_next_btn);
        click(app, activity, R.id.fragment_nb_reauthentication_taster_yes_btn);
    }

    private static StandInLock inRange(StandInLock.Type type, String mac) {
        // The lock is put in range, so the search can find it.
        StandInLock lock = new StandInLock(type, mac);
        lock.setInRange(true);
        return lock;
    }

    /** A no-bond lock as the app keeps it once paired. */
    private static Lock knownLock(StandInLock lock, String name, int authId, byte[] key, boolean gps) {
        // Only the MAC, the name, authId and gps vary between callers; authId becomes a one-byte
        // array encoded in Base64 with default flags, and the key and nickname are set afterwards.
        Lock known = new Lock(lock.getMacAddress(), "LOCK_ID", name, "012210", "NULL", 80, 0, 0.0, 0.0, 20, 2, false, false,
                false, true, true, true, gps, Base64.encodeToString(new byte[]{(byte) authId}, Base64.DEFAULT), "NULL", "NULL", "NULL");
        known.setNickName(name);
        known.setLongTermKey(key);
        return known;
    }

    /** As Home does with the stored lock. */
    private static void loadIntoApp(Lock lock) {
        // The manager is initialised with the application before it gets the lock with default
        // settings and key fob, and the device is initialised last, once its lock is set.
        LEManagerImpl.getInstance().init(RuntimeEnvironment.getApplication());
        LEManagerImpl.getInstance().setDevice(lock, Settings.initWithDefaults(), KeyFob.initWithDefaults());
        LEDeviceImpl.getInstance().init();
    }

    /** The user's own attributes of a device on the stand-in server. */
    private JsonObject account(int deviceId) {
        // Returns one attribute object of the server's device, whose ltk and authId fields the
        // tests compare with the stored lock.
        return app.server().getDevice(deviceId).getAsJsonObject("attributes").getAsJsonObject("7");
    }
}

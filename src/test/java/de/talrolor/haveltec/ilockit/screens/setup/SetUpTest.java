/*
 * Drives SetUpActivity under Robolectric by clicking through its pages, with StandInLock instances
 * put in range beforehand and the AppTestRule wait helpers holding each step until the expected
 * view or lock state appears. The helpers chain in a fixed order: toSearch clicks past the button
 * prompt, searchAndConnect waits for the connect page's forward button, setUpWithCode adds the
 * colour code and waits for pager index 4, and assertHomeShowsTheLock opens the HomeActivity
 * intent that the setup started. Each test then checks what the lock received, what the lock table
 * holds and, for GPS locks, what the server recorded.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import static de.talrolor.haveltec.ilockit.AppFixture.click;
import static de.talrolor.haveltec.ilockit.AppFixture.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.GpsSubscriptionLicenseHelper;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

import java.util.Arrays;
import java.util.List;

import standin.lock.StandInLock;

/** The setup wizard from its first page, with stand-in locks and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SetUpTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void plusLockIsSetUpWithItsColourCode() {
        // Unlike the two NO_BOND tests, no button press comes before the search for this PLUS
        // lock.
        StandInLock lock = inRange(StandInLock.Type.PLUS, "C0:FF:EE:00:00:01");
        // The try-with-resources closes the controller at the end of the block, before the
        // background part below runs.
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            setUpWithCode(setUp.get());
            click(app, setUp.get(), R.id.fragment_success_intro_to_home_btn);
            assertHomeShowsTheLock(setUp.get());

            // These are the bytes the lock itself received from the colours that enterCode taps.
            assertArrayEquals(new byte[]{1, 22, 10}, lock.personalCode);
            List<Lock> locks = storedLocks();
            assertEquals(1, locks.size());
            assertEquals("C0:FF:EE:00:00:01", locks.get(0).getMacAddress());
            // The table keeps the six entered digits as one string, while the lock got the three
            // bytes checked above.
            assertEquals("012210", locks.get(0).getPersCode());
        }
        // the reconnect modes the setup turned on work in the background
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The lock leaves range only after the setup has finished, and the scan permission is
        // granted first, so the wait can pass on a scan the app starts on its own.
        lock.setInRange(false);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // This passes once the shadow of the default adapter's scanner lists at least one active
        // scan.
        app.waitOnTimers("the background scan", () -> !shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void gpsLockIsSetUpAndLinkedWhileSignedIn() {
        // Signing in first is what separates this test from
        // gpsLockWhileSignedOutEndsOnNotSignedIn, which ends on the sign-in page.
        AppFixture.signIn(app);
        StandInLock lock = inRange(StandInLock.Type.NO_BOND_GPS, "C0:FF:EE:00:00:02");
        // Both NO_BOND tests press the lock's button before the activity is built.
        lock.pressButton();
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            setUpWithCode(setUp.get());
            click(app, setUp.get(), R.id.fragment_success_intro_to_home_btn);
            assertHomeShowsTheLock(setUp.get());

            assertArrayEquals(new byte[]{1, 22, 10}, lock.personalCode);
            Lock stored = storedLocks().get(0);
            assertTrue(stored.isGPS());
            // the server sells no subscription: not licensed even where the day began last
            assertFalse(GpsSubscriptionLicenseHelper.isLockLicenseValid(stored, ZonedDateTime.now(ZoneOffset.ofHours(-12))));
            // The stored lock id is parsed as the server's device id, and that device's attributes
            // hold the MAC and, under key "7", the long-term key.
            JsonObject attributes = app.server().getDevice(Integer.parseInt(stored.getLockId())).getAsJsonObject("attributes");
            assertEquals("C0:FF:EE:00:00:02", attributes.get("mac").getAsString());
            // NO_WRAP gives one line without breaks, so the string compares exactly with the
            // server's value.
            assertEquals(Base64.encodeToString(stored.getLongTermKey(), Base64.NO_WRAP),
                    attributes.getAsJsonObject("7").get("ltk").getAsString());
        }
    }

    /** The success page, built ahead by the pager, leaves the device's listeners to the code step. */
    @Test
    public void noBondLockThatDropsOnTheCodePageIsSetUp() {
        StandInLock lock = inRange(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:03");
        lock.pressButton();
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            searchAndConnect(setUp.get());
            // The forward click moves the wizard to the code page, and the lock drops there before
            // any colour is tapped.
            click(app, setUp.get(), R.id.fragment_connect_intro_forward_btn);
            lock.disconnect();
            // The code is entered only once the lock is connected again and the NoBondManagerImpl
            // singleton reports authentication, so the write goes over the new connection.
            app.waitUntil("reconnected", lock::isConnected);
            app.waitUntil("authenticated again", NoBondManagerImpl.getInstance()::isAuthenticated);
            enterCode(setUp.get());
            // Pager index 4 is the success page, the same index that setUpWithCode waits for.
            app.waitUntil("success page", () -> page(setUp.get()) == 4);
            assertArrayEquals(new byte[]{1, 22, 10}, lock.personalCode);
            assertEquals(1, storedLocks().size());
        }
    }

    /** A second visit of the code page starts with an empty code again. */
    @Test
    public void failedCodeWriteIsRetriedFromTheStart() {
        StandInLock lock = inRange(StandInLock.Type.PLUS, "C0:FF:EE:00:00:01");
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            searchAndConnect(setUp.get());
            click(app, setUp.get(), R.id.fragment_connect_intro_forward_btn);
            // With the lock out of range on the code page, the transfer cannot reach it, and the
            // restart button is what the wait expects to appear.
            lock.setInRange(false);
            enterCode(setUp.get());
            app.waitUntil("code error", () -> visible(setUp.get(), R.id.fragment_create_color_code_restart_set_up_btn));

            // The lock comes back into range before the restart, so the second search and connect
            // can find it.
            lock.setInRange(true);
            click(app, setUp.get(), R.id.fragment_create_color_code_restart_set_up_btn);
            // setUpWithCode begins again with the button-page clicks, so the restart button has to
            // lead back to the wizard's first page.
            setUpWithCode(setUp.get());
            // Getting the same bytes as a clean setup shows that the second visit did not keep
            // colours from the first attempt.
            assertArrayEquals(new byte[]{1, 22, 10}, lock.personalCode);
        }
    }

    /** The phone has lost the lock's bond, and the lock leaves before it is bonded again. */
    @Test
    public void bondFailingAfterTheCodeWriteShowsTheBondingError() {
        StandInLock lock = inRange(StandInLock.Type.PLUS, "C0:FF:EE:00:00:01");
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            searchAndConnect(setUp.get());
            click(app, setUp.get(), R.id.fragment_connect_intro_forward_btn);
            // This drops the bond of the device StartApplication holds after the connection is
            // made, so the lock has to be bonded again once the code is written.
            StartApplication.getDevice().unbond();
            enterCode(setUp.get());
            // Waiting until the code has landed before the lock leaves puts the failure in the
            // bonding step and not in the code write.
            app.waitUntil("code written", () -> Arrays.equals(new byte[]{1, 22, 10}, lock.personalCode));
            lock.setInRange(false);
            app.waitUntil("bonding error", () -> visible(setUp.get(), R.id.fragment_create_color_code_restart_set_up_btn));
            // A failed write shows the same restart button, so only the bold error text tells the
            // bonding error apart.
            assertEquals(setUp.get().getString(R.string.intro_connect_bonding_error),
                    ((TextView) setUp.get().findViewById(R.id.fragment_create_color_code_restart_set_up_error_bold_tv)).getText().toString());
        }
    }

    @Test
    public void noLockInRangeEndsOnTheSearchError() {
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            // No StandInLock exists in this test, so the search has nothing to find.
            toSearch(setUp.get());
            app.waitOnTimers("search error", () -> visible(setUp.get(), R.id.fragment_connect_intro_restart_scan_btn));
            assertTrue(visible(setUp.get(), R.id.activity_intro_set_up_help_btn));
        }
    }

    @Test
    public void gpsLockWhileSignedOutEndsOnNotSignedIn() {
        app.server();
        inRange(StandInLock.Type.NO_BOND_GPS, "C0:FF:EE:00:00:02").pressButton();
        try (ActivityController<SetUpActivity> setUp = Robolectric.buildActivity(SetUpActivity.class).setup()) {
            toSearch(setUp.get());
            // A GPS lock found while signed out ends on the page that offers sign-in, and no row
            // is written to the lock table.
            app.waitOnTimers("not signed in", () -> visible(setUp.get(), R.id.fragment_not_sign_in_or_no_internet_connection_sign_in_btn));
            assertTrue(storedLocks().isEmpty());
        }
    }

    /** Home opens on the connected lock, ready to open or close it. */
    private void assertHomeShowsTheLock(SetUpActivity setUp) {
        // This takes the intent the success button started and builds HomeActivity from that same
        // intent.
        Intent next = shadowOf(setUp).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup()) {
            // A visible lock control button counts as the home screen showing the lock.
            app.waitUntil("lock shown", () -> visible(home.get(), R.id.home_activity_lock_controll_btn));
        }
    }

    /**
     * Every lock starts in range, and tests that need it gone call setInRange(false) later.
     */
    private static StandInLock inRange(StandInLock.Type type, String mac) {
        StandInLock lock = new StandInLock(type, mac);
        lock.setInRange(true);
        return lock;
    }

    private void toSearch(SetUpActivity activity) {
        app.idle();
        // The next button leaves the button prompt, and the yes answer leads into the search.
        click(app, activity, R.id.fragment_set_up_press_taster_next_btn);
        click(app, activity, R.id.fragment_set_up_taster_yes_btn);
    }

    private void searchAndConnect(SetUpActivity activity) {
        toSearch(activity);
        // Waits that follow the search use waitOnTimers in every test, while later steps use
        // waitUntil.
        app.waitOnTimers("connected", () -> visible(activity, R.id.fragment_connect_intro_forward_btn));
    }

    /**
     * The forward click only works once searchAndConnect has seen that button, and it leads to the
     * page where enterCode taps the colours.
     */
    private void setUpWithCode(SetUpActivity activity) {
        searchAndConnect(activity);
        click(app, activity, R.id.fragment_connect_intro_forward_btn);
        enterCode(activity);
        app.waitUntil("success page", () -> page(activity) == 4);
    }

    /** Green, blue, red, red, blue, green: 0 1 2 2 1 0, sent as {1, 22, 10}. */
    private void enterCode(SetUpActivity activity) {
        app.idle();
        // The colours are tapped in code order and the transfer button comes last, because it
        // sends whatever the taps built up.
        for (int id : new int[]{R.id.fragment_create_color_code_green_iv, R.id.fragment_create_color_code_blue_iv,
                R.id.fragment_create_color_code_red_iv, R.id.fragment_create_color_code_red_iv,
                R.id.fragment_create_color_code_blue_iv, R.id.fragment_create_color_code_green_iv,
                R.id.fragment_create_color_code_transfer_code_btn}) {
            click(app, activity, id);
        }
    }

    /**
     * This reads the wizard's ViewPager position, and the tests treat index 4 as the success page.
     */
    private static int page(SetUpActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.nonSwipeableViewPager)).getCurrentItem();
    }

    /**
     * This reads the lock table directly through AppFixture.query, so it shows what was stored and
     * not what a screen displays.
     */
    private static List<Lock> storedLocks() {
        return AppFixture.query(db -> db.lockDao().getAllLocks());
    }
}

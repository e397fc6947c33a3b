/*
 * Drives the home screen under Robolectric against a StandInLock that answers as the Bluetooth
 * lock, checking what the screen shows and what reaches the lock and the database. Each test
 * stores a lock through AppFixture and opens home with it. It then polls with app.waitUntil,
 * because connection, reads and writes finish asynchronously rather than on the click. Stored lock
 * rows and logbook entries are queried by the lock's database id, read from StartApplication once
 * home is open. The last two tests cover the map dialog and the ad dialog opened from intent
 * extras.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.lock.StandInLock;

/** Home: the stored lock's connection, state and battery, open and close, do-not-disturb, map, ad dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String MAC = "C0:FF:EE:00:00:01";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void bondLockConnectsAndTheControlClosesAndOpensIt() {
        // The same close-and-open flow runs for a PLUS and a NO_BOND lock, so both connection
        // paths must reach the same screen states.
        closeAndOpen(new StandInLock(StandInLock.Type.PLUS, MAC));
    }

    @Test
    public void noBondLockConnectsAndTheControlClosesAndOpensIt() {
        closeAndOpen(new StandInLock(StandInLock.Type.NO_BOND, MAC));
    }

    /**
     * Stored closed and without a battery level, the open lock is shown open with its battery; each
     * tap moves it, the lock reports it and the logbook gets it.
     */
    private void closeAndOpen(StandInLock standIn) {
        // The lock reports 55 while the stored copy has -1, so seeing 55 later shows the battery
        // was read from the lock.
        standIn.batteryLevel = 55;
        Lock stored = AppFixture.lockOf(standIn, "LOCK_ID");
        // Stored as closed (state 1) while the lock itself is open. The button then showing the
        // close text shows the screen follows the lock's report over the stored state.
        stored.setLockState(1);
        stored.setBatteryLevel(-1);
        try (ActivityController<HomeActivity> controller = AppFixture.openHome(app, standIn, stored)) {
            HomeActivity home = controller.get();
            // Read after openHome because it is the id the stored lock got in the database; the
            // logbook and lock queries use it.
            int lockId = StartApplication.getLock().getId();
            Button control = home.findViewById(R.id.home_activity_lock_controll_btn);
            String close = home.getString(R.string.home_activity_close_lock);
            // The button text names the next action: the close string while the lock is open, the
            // open string while it is closed.
            app.waitUntil("the open lock shown", () -> control.getVisibility() == View.VISIBLE && control.getText().toString().equals(close));
            app.waitUntil("the battery read", () -> StartApplication.getLock().getBatteryLevel() == 55);
            assertEquals(View.VISIBLE, home.findViewById(R.id.home_activity_battery_iv).getVisibility());

            control.performClick();
            app.waitUntil("the lock closed", () -> standIn.lockState == 1 && control.getText().toString().equals(home.getString(R.string.open)));
            // Logbook states use the same values as the lock, 1 for closed and 0 for open.
            // anyMatch passes once any entry for this lock has state 1.
            app.waitUntil("the closing logged", () -> lockstates(lockId).stream().anyMatch(l -> l.getState() == 1));

            control.performClick();
            app.waitUntil("the lock opened", () -> standIn.lockState == 0 && control.getText().toString().equals(close));
            app.waitUntil("the opening logged", () -> lockstates(lockId).stream().anyMatch(l -> l.getState() == 0));
        }
    }

    @Test
    public void doNotDisturbTurnsTheLocksSoundsAlarmAndAutoModeOffAndBack() {
        StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, MAC);
        // Sound mode 5, alarm on and auto mode 3 all differ from the do-not-disturb values (3,
        // off, 0). Turning it off must bring exactly 5, on and 3 back.
        standIn.soundMode = 5;
        standIn.alarm = true;
        standIn.autoMode = 3;
        try (ActivityController<HomeActivity> home = AppFixture.openHome(app, standIn, AppFixture.lockOf(standIn, "LOCK_ID"))) {
            int lockId = StartApplication.getLock().getId();
            // Waiting until the app's settings hold sound mode 5 makes sure the lock's own values
            // are known before do-not-disturb replaces them.
            app.waitUntil("the settings read", () -> StartApplication.getSettings().getSoundSettings().getSoundmode() == 5);

            shadowOf(home.get()).clickMenuItem(R.id.menu_home_do_not_disturb);
            app.waitUntil("do-not-disturb on the lock", () -> standIn.soundMode == 3 && !standIn.alarm && standIn.autoMode == 0);
            app.waitUntil("do-not-disturb stored", () -> storedLock(lockId).isDoNotDisturbModeActivated());

            shadowOf(home.get()).clickMenuItem(R.id.menu_home_do_not_disturb);
            app.waitUntil("the settings back on the lock", () -> standIn.soundMode == 5 && standIn.alarm && standIn.autoMode == 3);
            app.waitUntil("do-not-disturb off stored", () -> !storedLock(lockId).isDoNotDisturbModeActivated());
        }
    }

    @Test
    public void mapShowsWhereTheLockWasLastClosed() {
        // Set before home opens, so a closing logged later is expected to carry 52.4 and 13.05.
        AppFixture.phoneAt(52.4, 13.05);
        StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, MAC);
        try (ActivityController<HomeActivity> home = AppFixture.openHome(app, standIn, AppFixture.lockOf(standIn, "LOCK_ID"))) {
            int lockId = StartApplication.getLock().getId();
            app.waitUntil("the control shown", () -> home.get().findViewById(R.id.home_activity_lock_controll_btn).getVisibility() == View.VISIBLE);
            // closed by hand
            standIn.setLockState(1);
            // The state changed on the lock side, not through the button, must still produce a
            // logbook entry carrying the phone's latitude.
            app.waitUntil("the closing logged where it was", () -> lockstates(lockId).stream().anyMatch(l -> l.getLatitude() == 52.4));

            shadowOf(home.get()).clickMenuItem(R.id.menu_home_map);
            app.idle();
            MapView mapView = AppFixture.dialog(home.get(), "TAG_MAP").getView().findViewById(R.id.dialog_fragment_map_mv);
            List<Marker> markers = new ArrayList<>();
            // getMapAsync hands the map over in a callback, so markers are collected into a list
            // and read only after the next idle.
            mapView.getMapAsync(googleMap -> markers.addAll(googleMap.getMarkers()));
            app.idle();
            assertEquals(1, markers.size());
            assertEquals(52.4, markers.get(0).getPosition().latitude, 1e-9);
            assertEquals(13.05, markers.get(0).getPosition().longitude, 1e-9);
            // While the map dialog is open, the activity's item field is disabled; closing the
            // dialog enables it again.
            assertFalse(home.get().item.isEnabled());

            AppFixture.dialog(home.get(), "TAG_MAP").getView().findViewById(R.id.dialog_fragment_map_close_iv).performClick();
            app.idle();
            assertTrue(home.get().item.isEnabled());
        }
    }

    @Test
    public void startWithAdExtrasShowsTheAdDialog() {
        // OPEN_FIREBASE_AD_DIALOG_FRAGMENT set to true makes home show the ad dialog with the
        // message, button text and link from these extras.
        Intent push = new Intent(context, HomeActivity.class)
                .putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true)
                .putExtra("dialogMessage", "Winter tyres now 20% off")
                .putExtra("buttonText", "To the shop")
                .putExtra("buttonUrl", "https://shop.example/winter");
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, push).setup()) {
            app.idle();
            View ad = AppFixture.dialog(home.get(), "TAG_FIREBASE_AD").getView();
            assertEquals("Winter tyres now 20% off", ((TextView) ad.findViewById(R.id.dialog_fragment_firebase_ad_message_tv)).getText().toString());
            // No image extra is given, so the image view stays GONE.
            assertEquals(View.GONE, ad.findViewById(R.id.dialog_fragment_firebase_ad_iv).getVisibility());
            Button link = ad.findViewById(R.id.dialog_fragment_firebase_ad_link_btn);
            assertEquals("To the shop", link.getText().toString());

            // The button opens buttonUrl as an ACTION_VIEW intent.
            link.performClick();
            Intent opened = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://shop.example/winter", opened.getDataString());
        }
    }

    /**
     * Reads the lock row back from the database, so the do-not-disturb checks see what was stored
     * rather than the current lock held in memory.
     */
    private static Lock storedLock(int lockId) {
        return AppFixture.query(db -> db.lockDao().getLockById(lockId));
    }

    /**
     * All logbook entries stored for the lock, as the lockstate DAO returns them; callers search
     * them with anyMatch.
     */
    private static List<Lock.Lockstate> lockstates(int lockId) {
        return AppFixture.query(db -> db.lockstateDao().getLockstatesById(lockId));
    }
}

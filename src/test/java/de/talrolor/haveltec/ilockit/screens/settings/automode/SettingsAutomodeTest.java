/*
 * Exercises the automatic-mode screen against simulated locks. autoCloseWithDistances turns
 * automatic closing on through its confirmation dialog, sets both distance sliders and then turns
 * automatic opening on. It checks the lock's values, the battery-optimisation dialog and the
 * stored settings, which stay in the app's own scale. The first two tests run this on a bonded and
 * a no-bond lock. The third gives a no-bond lock firmware 14 and compares its stored open distance
 * with the lock's value, before and after a mode change.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.lock.StandInLock;

/** Automatic closing and opening with their distances reach the lock, the distances in its own scale. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAutomodeTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private void autoCloseWithDistances(StandInLock standIn) {
        AppFixture.connect(app, standIn, "LOCK_ID");
        try (ActivityController<SettingsAutomodeActivity> screen = AppFixture.openSettings(app, R.id.activity_settings_menu_automode_tv, SettingsAutomodeActivity.class)) {
            screen.get().findViewById(R.id.activity_settings_automode_close_sw).performClick();
            // Idling lets the confirmation dialog appear before it is looked up by its tag and
            // confirmed; lock autoMode 1 is the closing-only state awaited here.
            app.idle();
            AppFixture.confirm(AppFixture.dialog(screen.get(), "TAG_ACTIVATE_AUTOMATIC_CLOSE_MODE").getDialog());
            app.waitUntil("auto close on", () -> standIn.autoMode == 1);
            // app scale: open 0..5 is the lock's 6, 5, 1, 2, 3, 4; close 0 is the lock's 5
            AppFixture.slide(screen.get(), R.id.activity_settings_automode_open_distance_sb, 1);
            // Open position 1 and close position 0 both reach the lock as 5, so the two waits look
            // for the same number.
            app.waitUntil("open distance", () -> standIn.distanceOpen == 5);
            AppFixture.slide(screen.get(), R.id.activity_settings_automode_close_distance_sb, 0);
            app.waitUntil("close distance", () -> standIn.distanceClose == 5);
            // automatic opening asks to keep the app out of the battery optimisation
            screen.get().findViewById(R.id.activity_settings_automode_open_sw).performClick();
            // autoMode moves from 1 to 3 once opening joins closing, and by then the
            // battery-optimisation dialog must exist.
            app.waitUntil("auto open and close on", () -> standIn.autoMode == 3);
            assertNotNull(AppFixture.dialog(screen.get(), "TAG_IGNORE_BATTERY_OPTIMIZATION"));
            screen.pause().stop();
            // The wait is on isAutoOpen, the last change made; the stored distances are then the
            // app positions 1 and 0, not the lock's 5 and 5.
            app.waitUntil("settings stored", () -> AppFixture.storedSettings().getAutomaticSettings().isAutoOpen());
            AutomaticSettings stored = AppFixture.storedSettings().getAutomaticSettings();
            assertEquals(1, stored.getDistanceOpen());
            assertEquals(0, stored.getDistanceClose());
            assertTrue(stored.isAutoClose());
        }
    }

    @Test
    public void autoModeReachesBondLock() {
        autoCloseWithDistances(new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one"));
    }

    @Test
    public void autoModeReachesNoBondLock() {
        autoCloseWithDistances(new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two"));
    }

    @Test
    public void oldNoBondLockKeepsItsOpenDistanceScale() {
        // firmware 14 shows the open distance one below its stored value: position 1 is stored 2, the lock's 1
        StandInLock standIn = new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two");
        standIn.firmwareVersion = 14;
        AppFixture.connect(app, standIn, "LOCK_ID");
        try (ActivityController<SettingsAutomodeActivity> screen = AppFixture.openSettings(app, R.id.activity_settings_menu_automode_tv, SettingsAutomodeActivity.class)) {
            // This is the live settings object, not a database read, so the waits see changes
            // while the screen is still open.
            AutomaticSettings settings = StartApplication.getSettings().getAutomaticSettings();
            AppFixture.slide(screen.get(), R.id.activity_settings_automode_open_distance_sb, 1);
            // The wait ends on any nonzero open distance, then the test requires exactly 2 stored
            // and 1 on the lock.
            app.waitUntil("open distance stored", () -> settings.getDistanceOpen() != 0);
            assertEquals(1, standIn.distanceOpen);
            assertEquals(2, settings.getDistanceOpen());
            // a mode change keeps it
            screen.get().findViewById(R.id.activity_settings_automode_close_sw).performClick();
            app.idle();
            AppFixture.confirm(AppFixture.dialog(screen.get(), "TAG_ACTIVATE_AUTOMATIC_CLOSE_MODE").getDialog());
            // The same live object is polled for auto close; its open distance must still read 2
            // after the mode write.
            app.waitUntil("auto close stored", settings::isAutoClose);
            assertEquals(2, settings.getDistanceOpen());
        }
    }
}

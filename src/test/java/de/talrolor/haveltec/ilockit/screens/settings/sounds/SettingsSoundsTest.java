/*
 * Tests the sounds screen against simulated locks. onlyOpeningSound clicks the three switches into
 * their target states, then waits for mode 4 on the lock, in the app's live settings and, after
 * the screen stops, in the database. Two tests run it on a bonded and a no-bond lock. The third
 * takes a connected no-bond lock out of range and checks that the switches stay disabled until a
 * reconnect. The fourth sets do-not-disturb on the lock and ends it from the screen.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.lock.StandInLock;

/**
 * Sound modes reach the lock and the database; the settings wait for the lock; do-not-disturb on the
 * lock is shown and can be ended.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSoundsTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private ActivityController<SettingsSoundsActivity> open(StandInLock standIn) {
        AppFixture.connect(app, standIn, "LOCK_ID");
        return AppFixture.openSettings(app, R.id.activity_settings_menu_sounds_tv, SettingsSoundsActivity.class);
    }

    /** Warning and closing sounds off, opening sound on: mode 4. */
    private void onlyOpeningSound(StandInLock standIn) {
        // The lock starts at mode 0, so the wait for 4 cannot pass on the starting value.
        standIn.soundMode = 0;
        try (ActivityController<SettingsSoundsActivity> screen = open(standIn)) {
            for (int id : new int[]{R.id.activity_settings_sounds_warning_sw, R.id.activity_settings_sounds_closing_sw, R.id.activity_settings_sounds_opening_sw}) {
                Switch sound = screen.get().findViewById(id);
                // A switch is clicked only when it is in the wrong state: warning and closing must
                // end off, opening must end on. For example, a checked warning switch gives true
                // == true and is clicked, while a checked opening switch gives true == false and
                // is left alone.
                if (sound.isChecked() == (id != R.id.activity_settings_sounds_opening_sw)) {
                    sound.performClick();
                    // Idling after each click lets each change be handled before the next switch
                    // is looked at.
                    app.idle();
                }
            }
            app.waitUntil("mode 4 on the lock", () -> standIn.soundMode == 4);
            // The three waits run in turn: the lock first, then the app's in-memory settings, then
            // the database once the screen is stopped.
            app.waitUntil("mode 4 kept", () -> StartApplication.getSettings().getSoundSettings().getSoundmode() == 4);
            screen.pause().stop();
            app.waitUntil("mode 4 stored", () -> AppFixture.storedSettings().getSoundSettings().getSoundmode() == 4);
        }
    }

    @Test
    public void soundModeReachesBondLock() {
        onlyOpeningSound(new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one"));
    }

    @Test
    public void soundModeReachesNoBondLock() {
        onlyOpeningSound(new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two"));
    }

    @Test
    public void settingsWaitWhileTheLockIsAway() {
        StandInLock standIn = new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two");
        AppFixture.connect(app, standIn, "LOCK_ID");
        standIn.setInRange(false);
        // waitOnTimers polls until the device reports DISCONNECTED, and only then is the screen
        // opened.
        app.waitOnTimers("link lost", () -> StartApplication.getDevice().is(BleDeviceState.DISCONNECTED));
        // The screen is opened directly, not through open(), because the lock was already
        // connected once and is now away.
        try (ActivityController<SettingsSoundsActivity> screen = AppFixture.openSettings(app, R.id.activity_settings_menu_sounds_tv, SettingsSoundsActivity.class)) {
            View opening = screen.get().findViewById(R.id.activity_settings_sounds_opening_sw);
            assertFalse(opening.isEnabled());
            standIn.setInRange(true);
            // Once the lock is back in range and a reconnect is requested, the switch must become
            // enabled and the no-bond session must be authenticated.
            LEDeviceImpl.getInstance().reconnect();
            app.waitUntil("enabled again", opening::isEnabled);
            assertTrue(NoBondManagerImpl.getInstance().isAuthenticated());
        }
    }

    @Test
    public void doNotDisturbOnTheNoBondLockIsShownAndEnded() {
        StandInLock standIn = new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two");
        try (ActivityController<SettingsSoundsActivity> screen = open(standIn)) {
            // Do-not-disturb is set on the lock only after the screen is open, so the refusal
            // follows the opening-switch write.
            standIn.doNotDisturb = true;
            screen.get().findViewById(R.id.activity_settings_sounds_opening_sw).performClick();
            app.waitUntil("lock refused", () -> StartApplication.getLock().isDoNotDisturbModeActivated());
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.do_not_disturb_mode_layout).getVisibility());
            assertFalse(((Switch) screen.get().findViewById(R.id.activity_settings_sounds_opening_sw)).isChecked());
            // The refusal leaves the switch unchecked and the lock's mode at 0.
            assertEquals(0, standIn.soundMode);

            screen.get().findViewById(R.id.layout_do_not_disturb_mode_btn).performClick();
            // The layout's button must end do-not-disturb on the lock and hide the layout, after
            // which the opening switch is enabled.
            app.waitUntil("do-not-disturb ended", () -> !standIn.doNotDisturb
                    && screen.get().findViewById(R.id.do_not_disturb_mode_layout).getVisibility() == View.GONE);
            assertTrue(screen.get().findViewById(R.id.activity_settings_sounds_opening_sw).isEnabled());
        }
    }
}

/*
 * Tests the key-fob settings screen against simulated locks and fobs. Each test builds fobs, puts
 * them in range and presses a fob button on the lock either before or after open(). open()
 * connects whatever lock the field holds and opens the screen. The first test checks the plus-fob
 * panel and that auto mode and reconnect interval reach the lock and the key-fob row. The other
 * two pair a new fob through the teach dialog, on a bonded and on a no-bond lock.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.lock.StandInKeyFob;
import standin.lock.StandInLock;

/** The key fob a lock holds: its settings and plus information; pairing a new one. */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeyFobTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * Not final, because the no-bond test replaces it before calling open(), which connects this
     * field's current lock.
     */
    private StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, "C0:FF:EE:00:00:01", "Lock one");

    private ActivityController<SettingsKeyFobActivity> open() {
        AppFixture.connect(app, standIn, "LOCK_ID");
        return AppFixture.openSettings(app, R.id.activity_settings_menu_key_fob_tv, SettingsKeyFobActivity.class);
    }

    @Test
    public void autoModeAndReconnectIntervalReachTheLock() {
        StandInKeyFob fob = new StandInKeyFob(StandInKeyFob.Type.PLUS, "C0:FF:EE:00:01:01", 0x051234, 12);
        fob.setInRange(true);
        // The button is pressed before open(), so the lock already holds this fob when the screen
        // first loads.
        fob.pressButton(standIn);
        try (ActivityController<SettingsKeyFobActivity> screen = open()) {
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.activity_settings_key_fob_plus_layout).getVisibility());
            // The expected text is 0x051234, the fob's third constructor value, written in
            // decimal.
            assertEquals("332340", ((TextView) screen.get().findViewById(R.id.activity_settings_key_fob_plus_serial_tv)).getText().toString());
            screen.get().findViewById(R.id.activity_settings_key_fob_auto_mode_sw).performClick();
            app.waitUntil("auto mode", () -> standIn.keyFobAutoMode == 0x03);
            ((Spinner) screen.get().findViewById(R.id.activity_settings_key_fob_reconnect_interval_sp)).setSelection(4);
            app.waitUntil("interval", () -> standIn.keyFobReconnectInterval == 10);
            app.idle();
            screen.pause().stop();
            int id = StartApplication.getLock().getId();
            // The row comes from getKeyFobForMac called with the app's current lock id. The poll
            // waits for interval 10 and then checks auto mode on a fresh query.
            app.waitUntil("key fob stored", () -> AppFixture.query(db -> db.keyFobDao().getKeyFobForMac(id)).getKeyFobSettings().getKeyFobReconnectInterval() == 10);
            assertTrue(AppFixture.query(db -> db.keyFobDao().getKeyFobForMac(id)).getKeyFobSettings().isKeyFobAutomode());
        }
    }

    @Test
    public void pairingANewKeyFobReleasesTheLink() {
        StandInKeyFob fob = new StandInKeyFob(StandInKeyFob.Type.CLASSIC, "C0:FF:EE:00:01:02", 0x000101, 0);
        fob.setInRange(true);
        try (ActivityController<SettingsKeyFobActivity> screen = open()) {
            screen.get().findViewById(R.id.activity_settings_key_fob_pair_new_key_fob_btn).performClick();
            app.idle();
            // The fob is pressed only after the pair click and an idle, so the teach dialog is
            // already open when the lock sees the press.
            fob.pressButton(standIn);
            app.waitUntil("link released", () -> !standIn.isConnected());
            TextView state = AppFixture.dialog(screen.get(), "TAG_TEACH_NEW_DEVICE").getDialog().findViewById(R.id.dialog_fragment_pair_new_device_state_tv);
            assertEquals(screen.get().getString(R.string.dialog_fragment_pair_new_device_released), state.getText().toString());
            // After the new fob is taken, the lock's key-fob auto mode reads 0x01.
            assertEquals(0x01, standIn.keyFobAutoMode);
        }
    }

    @Test
    public void noBondLockShowsItsPlusFobAndReportsANewOne() {
        standIn = new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two");
        StandInKeyFob plus = new StandInKeyFob(StandInKeyFob.Type.PLUS, "C0:FF:EE:00:01:01", 0x051234, 12);
        StandInKeyFob classic = new StandInKeyFob(StandInKeyFob.Type.CLASSIC, "C0:FF:EE:00:01:02", 0x000101, 0);
        plus.setInRange(true);
        classic.setInRange(true);
        // Only the plus fob is pressed before opening, so the screen shows its serial; the classic
        // fob arrives later through the pair dialog.
        plus.pressButton(standIn);
        try (ActivityController<SettingsKeyFobActivity> screen = open()) {
            assertEquals("332340", ((TextView) screen.get().findViewById(R.id.activity_settings_key_fob_plus_serial_tv)).getText().toString());
            screen.get().findViewById(R.id.activity_settings_key_fob_pair_new_key_fob_btn).performClick();
            app.idle();
            classic.pressButton(standIn);
            TextView state = AppFixture.dialog(screen.get(), "TAG_TEACH_NEW_DEVICE").getDialog().findViewById(R.id.dialog_fragment_pair_new_device_state_tv);
            String completed = screen.get().getString(R.string.dialog_fragment_pair_new_device_completed);
            // The completed text is read once before the wait, so every poll compares against the
            // same string.
            app.waitUntil("paired", () -> completed.equals(state.getText().toString()));
            // After the classic fob pairs, the first byte of the lock's keyFobPlusSerieFw reads 0.
            assertEquals(0, standIn.keyFobPlusSerieFw[0]);
        }
    }
}

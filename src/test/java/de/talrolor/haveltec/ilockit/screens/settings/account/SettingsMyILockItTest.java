/*
 * Tests the my-lock settings screen. Each test connects a StandInLock through open() or
 * AppFixture, opens the screen from the settings menu, works its dialogs, and checks the result in
 * the database, on the StandInLock and, for GPS locks after signIn, on server device 1001. Renames
 * go through rename() and personal codes through changePersonalCode(), which can also send the
 * screen to the background between picking and sending. factoryReset() presets a code on the lock
 * so that its reset can be seen. Removal is tested once with ended server sessions and once with
 * Bluetooth switched off first.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account;

import static de.talrolor.haveltec.ilockit.AppFixture.confirm;
import static de.talrolor.haveltec.ilockit.AppFixture.dialog;
import static de.talrolor.haveltec.ilockit.AppFixture.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.lock.StandInLock;

/** My lock: rename, personal code, remove, factory reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMyILockItTest {

    /**
     * The GPS lock, used with lock id 1001, the device the signed-in account holds on the server.
     */
    private static final String GPS_MAC = "C0:FF:EE:00:00:05";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private ActivityController<SettingsMyILockItActivity> open(StandInLock standIn, String lockId) {
        // Connects before opening, so the screen finds this lock as the app's current one.
        AppFixture.connect(app, standIn, lockId);
        return AppFixture.openSettings(app, R.id.activity_settings_menu_my_lock_tv, SettingsMyILockItActivity.class);
    }

    private static Lock stored(int id) {
        // Reads the lock again from the database, for waits on what was stored.
        return query(db -> db.lockDao().getLockById(id));
    }

    private void rename(SettingsMyILockItActivity screen, String name) {
        // The rename dialog must already be shown; after a refused name it stays open, so this can
        // be called again.
        Dialog dialog = dialog(screen, "TAG_CHANGE_LOCK_NAME").getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_fragment_change_lock_name_et)).setText(name);
        dialog.findViewById(R.id.dialog_fragment_change_lock_name_accpet_btn).performClick();
        // Idles so the name check, or the store, has run before the caller looks.
        app.idle();
    }

    @Test
    public void renameRefusesEmptyAndDefaultNamesAndStoresAnother() {
        StandInLock standIn = new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one");
        try (ActivityController<SettingsMyILockItActivity> screen = open(standIn, "LOCK_ID")) {
            int id = StartApplication.getLock().getId();
            screen.get().findViewById(R.id.activity_settings_my_i_lock_it_change_name_btn).performClick();
            app.idle();
            // Both the empty name and the default new-lock name are refused: the dialog stays open
            // and its field shows an error.
            for (String refused : new String[]{"", screen.get().getString(R.string.newLockName)}) {
                rename(screen.get(), refused);
                assertNotNull(((EditText) dialog(screen.get(), "TAG_CHANGE_LOCK_NAME").getDialog()
                        .findViewById(R.id.dialog_fragment_change_lock_name_et)).getError());
            }
            rename(screen.get(), "Red bike");
            app.waitUntil("name stored", () -> "Red bike".equals(stored(id).getNickName()));
            // The new name must be stored and also shown at the end of the name label.
            assertTrue(((TextView) screen.get().findViewById(R.id.activity_settings_my_i_lock_it_name_tv)).getText().toString().endsWith("Red bike"));
        }
    }

    @Test
    public void renameOfGpsLockSyncsTheLabel() {
        AppFixture.signIn(app);
        try (ActivityController<SettingsMyILockItActivity> screen = open(new StandInLock(StandInLock.Type.NO_BOND_GPS, GPS_MAC, "Lock gps"), "1001")) {
            screen.get().findViewById(R.id.activity_settings_my_i_lock_it_change_name_btn).performClick();
            app.idle();
            rename(screen.get(), "Blue bike 2");
            // The new label must reach the account's server device, not only the database.
            app.waitUntil("label synced", () -> app.server().getDevice(1001).getAsJsonObject("attributes")
                    .getAsJsonObject("7").get("label").getAsString().equals("Blue bike 2"));
        }
    }

    private void changePersonalCode(StandInLock standIn, int[] colours, byte[] written, String code) {
        // Sends the code without leaving the app first.
        changePersonalCode(standIn, colours, written, code, false);
    }

    /** Picks the colours and sends them, the user first leaving the app for a moment if asked. */
    private void changePersonalCode(StandInLock standIn, int[] colours, byte[] written, String code, boolean leaveFirst) {
        try (ActivityController<SettingsMyILockItActivity> screen = open(standIn, "LOCK_ID")) {
            int id = StartApplication.getLock().getId();
            screen.get().findViewById(R.id.activity_settings_my_i_lock_it_change_personal_code_btn).performClick();
            app.idle();
            Dialog dialog = dialog(screen.get(), "TAG_COLOR_PICKER").getDialog();
            // Colours are picked in the given order, one digit each; green, blue, red, green,
            // blue, red gives "012012".
            for (int colour : colours) {
                dialog.findViewById(colour).performClick();
            }
            if (leaveFirst) {
                // The screen is paused, stopped and restarted while the dialog is open; the picked
                // colours must still reach the lock afterwards.
                screen.pause().stop();
                app.idle();
                screen.restart().start().resume();
                app.idle();
            }
            dialog.findViewById(R.id.dialog_fragment_color_picker_transfer_code_btn).performClick();
            app.waitUntil("code stored", () -> code.equals(stored(id).getPersCode()));
            // The code is stored as a string of digits and written to the lock as two-digit
            // decimal pairs: "012012" becomes 01, 20, 12.
            assertArrayEquals(written, standIn.personalCode);
        }
    }

    @Test
    public void personalCodeReachesBondLockAndIsStored() {
        int g = R.id.dialog_fragment_color_picker_green_iv, b = R.id.dialog_fragment_color_picker_blue_iv, r = R.id.dialog_fragment_color_picker_red_iv;
        // Bond lock: six picks make "012012", written as {1, 20, 12}.
        changePersonalCode(new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one"),
                new int[]{g, b, r, g, b, r}, new byte[]{1, 20, 12}, "012012");
    }

    @Test
    public void personalCodeReachesNoBondLockAndIsStored() {
        int i = R.id.dialog_fragment_color_picker_ice_blue_iv, g = R.id.dialog_fragment_color_picker_green_iv, r = R.id.dialog_fragment_color_picker_red_iv;
        // No-bond lock: "300233" is written as {30, 2, 33}.
        changePersonalCode(new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two"),
                new int[]{i, g, g, r, i, i}, new byte[]{30, 2, 33}, "300233");
    }

    @Test
    public void personalCodeReachesNoBondLockAfterTheUserCameBack() {
        int i = R.id.dialog_fragment_color_picker_ice_blue_iv, g = R.id.dialog_fragment_color_picker_green_iv, r = R.id.dialog_fragment_color_picker_red_iv;
        // The same no-bond lock, but the screen is left and resumed before sending; "032300" is
        // written as {3, 23, 0}.
        changePersonalCode(new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two"),
                new int[]{g, i, r, i, g, g}, new byte[]{3, 23, 0}, "032300", true);
    }

    @Test
    public void lockWithoutAPersonalCodeOpens() {
        StandInLock standIn = new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one");
        Lock lock = AppFixture.lockOf(standIn, "LOCK_ID");
        lock.setPersCode(null);
        // Connected with this Lock object rather than through open(), so its null code is what
        // gets stored.
        AppFixture.connect(app, standIn, lock);
        try (ActivityController<SettingsMyILockItActivity> screen = AppFixture.openSettings(app, R.id.activity_settings_menu_my_lock_tv, SettingsMyILockItActivity.class)) {
            // Without a code the label shows only its title text, and the screen still opens.
            assertEquals(screen.get().getString(R.string.personal_Code),
                    ((TextView) screen.get().findViewById(R.id.activity_settings_my_i_lock_it_personal_code_tv)).getText().toString());
        }
    }

    @Test
    public void removingGpsLockUnlinksItOnTheServerAfterASessionRenewal() {
        AppFixture.signIn(app);
        try (ActivityController<SettingsMyILockItActivity> screen = open(new StandInLock(StandInLock.Type.NO_BOND_GPS, GPS_MAC, "Lock gps"), "1001")) {
            // Before removal a preference keyed by the lock's name holds a value; removal must
            // clear it.
            assertNotNull(SharedPreferencesManager.getInstance().load("IV_Lock gps", (String) null));
            // Ending the server's sessions means the unlink first needs a session renewal.
            app.server().endSessions();
            screen.get().findViewById(R.id.activity_settings_my_i_lock_it_remove_lock_btn).performClick();
            app.idle();
            // The removal confirmation is taken as the latest dialog, not looked up by tag.
            confirm(ShadowDialog.getLatestDialog());
            app.waitUntil("lock removed", () -> screen.get().isFinishing());
            assertEquals(HomeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(query(db -> db.lockDao().getAllLocks()).isEmpty());
            // The screen finishes to Home and the database is empty; the server device no longer
            // holds the attribute object and the preference is gone.
            assertFalse(app.server().getDevice(1001).getAsJsonObject("attributes").has("7"));
            assertNull(SharedPreferencesManager.getInstance().load("IV_Lock gps", (String) null));
        }
    }

    private void factoryReset(StandInLock standIn) {
        // A code is set on the lock first, so NOT_SET in its first byte afterwards shows that the
        // reset reached the lock.
        standIn.personalCode = new byte[]{1, 20, 12};
        try (ActivityController<SettingsMyILockItActivity> screen = open(standIn, "LOCK_ID")) {
            screen.get().findViewById(R.id.activity_settings_my_i_lock_it_factory_reset_btn).performClick();
            app.idle();
            confirm(dialog(screen.get(), "TAG_FACTORY_RESET").getDialog());
            app.waitUntil("lock removed", () -> screen.get().isFinishing());
            assertEquals(HomeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            assertEquals(StandInLock.NOT_SET, standIn.personalCode[0]);
            assertTrue(query(db -> db.lockDao().getAllLocks()).isEmpty());
        }
    }

    @Test
    public void factoryResetResetsBondLockAndRemovesIt() {
        factoryReset(new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one"));
    }

    @Test
    public void factoryResetResetsNoBondLockAndRemovesIt() {
        factoryReset(new StandInLock(StandInLock.Type.NO_BOND, "C0:FF:EE:00:00:02", "Lock two"));
    }

    @Test
    public void turningBluetoothOnToRemoveALockResetsNothing() {
        StandInLock standIn = new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one");
        standIn.personalCode = new byte[]{1, 20, 12};
        try (ActivityController<SettingsMyILockItActivity> screen = open(standIn, "LOCK_ID")) {
            // Bluetooth is off before the remove is tapped, so the screen asks to turn it on
            // instead of removing.
            LEManagerImpl.getInstance().toggleBLE(false);
            app.idle();
            screen.get().findViewById(R.id.activity_settings_my_i_lock_it_remove_lock_btn).performClick();
            app.idle();
            confirm(dialog(screen.get(), "TAG_TURN_BLUETOOTH_ON").getDialog());
            app.waitUntil("Bluetooth on", () -> LEManagerImpl.getInstance().isBleActive());
            // Confirming only turns Bluetooth on: after 500 ms the screen is still open, the
            // lock's code is unchanged, and the lock is still stored.
            app.idleFor(500);
            assertFalse(screen.get().isFinishing());
            assertArrayEquals(new byte[]{1, 20, 12}, standIn.personalCode);
            assertEquals(1, query(db -> db.lockDao().getAllLocks()).size());
        }
    }
}

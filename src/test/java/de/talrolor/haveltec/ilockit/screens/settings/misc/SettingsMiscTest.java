/*
 * Tests the others screen on a bonded simulated lock, which open() connects before opening the
 * screen from the settings menu. One test confirms the Bluetooth reset, then checks that the link
 * dropped, that HomeActivity was started and that BLE is active again. The other starts with debug
 * mode stored on and switches it off. It then checks that the log file, the stored flag and the
 * send-logs button are gone.
 */
package de.talrolor.haveltec.ilockit.screens.settings.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

import standin.lock.StandInLock;

/** Others: the Bluetooth reset and the debug logs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMiscTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final StandInLock standIn = new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one");

    private ActivityController<SettingsMiscActivity> open() {
        AppFixture.connect(app, standIn, "LOCK_ID");
        return AppFixture.openSettings(app, R.id.activity_settings_menu_others_tv, SettingsMiscActivity.class);
    }

    @Test
    public void bluetoothResetDropsTheLinkAndGoesHome() {
        try (ActivityController<SettingsMiscActivity> screen = open()) {
            screen.get().findViewById(R.id.activity_settings_misc_ble_reset_btn).performClick();
            // The first idle lets the reset dialog show before it is found by its tag; the second
            // lets the confirmed reset run before the link is checked.
            app.idle();
            AppFixture.confirm(AppFixture.dialog(screen.get(), "TAG_BLE_RESET").getDialog());
            app.idle();
            assertFalse(standIn.isConnected());
            app.waitUntil("home", () -> screen.get().isFinishing());
            // Once the screen is finishing, the next activity it started must be HomeActivity.
            assertEquals(HomeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(LEManagerImpl.getInstance().isBleActive());
        }
    }

    @Test
    public void debugModeOffDeletesTheLogs() throws IOException {
        // Debug mode is stored on before the screen opens, so the screen starts with the send-logs
        // button visible.
        SharedPreferencesManager.getInstance().save("DEBUG_MODE", true);
        try (ActivityController<SettingsMiscActivity> screen = open()) {
            File log = new File(screen.get().getFilesDir(), "logs/log.txt");
            log.getParentFile().mkdirs();
            // Either a newly created file or one already present passes; what matters is that a
            // log exists before the switch is clicked.
            assertTrue(log.createNewFile() || log.exists());
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.activity_settings_misc_send_logs_btn).getVisibility());
            screen.get().findViewById(R.id.activity_settings_misc_debug_mode_sw).performClick();
            app.idle();
            assertFalse(log.exists());
            // Loading with default true passes only if false was stored.
            assertFalse(SharedPreferencesManager.getInstance().load("DEBUG_MODE", true));
            assertEquals(View.GONE, screen.get().findViewById(R.id.activity_settings_misc_send_logs_btn).getVisibility());
        }
    }
}

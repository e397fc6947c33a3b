/*
 * Drives the alarm settings screen against a simulated lock through one helper. The helper
 * connects, opens the screen from the settings menu, switches the alarm on and moves the
 * sensitivity slider. It then checks the lock, the stored settings and, for the GPS lock, the
 * server's device attributes. The two tests differ only in lock type, lock id and a prior sign-in.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.lock.StandInLock;

/** The alarm on with a sensitivity reaches the lock and the database (and the server for GPS locks). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * Each wait polls until its condition holds, so the lock has the alarm on before the slider
     * moves. The stored settings are read only after the screen is paused and stopped.
     */
    private void alarmOnAtSensitivityFour(StandInLock standIn, String lockId) {
        AppFixture.connect(app, standIn, lockId);
        try (ActivityController<SettingsAlarmActivity> screen = AppFixture.openSettings(app, R.id.activity_settings_menu_security_tv, SettingsAlarmActivity.class)) {
            screen.get().findViewById(R.id.activity_settings_alarm_sw).performClick();
            app.waitUntil("alarm on", () -> standIn.alarm);
            // Slider position 3 is sensitivity 4, which the lock must receive as 0x10 and the
            // stored settings must hold as 4.
            AppFixture.slide(screen.get(), R.id.activity_settings_alarm_sensibility_sb, 3);
            app.waitUntil("sensitivity 4", () -> standIn.alarmConfig == 0x10);
            app.idle();
            screen.pause().stop();
            app.waitUntil("settings stored", () -> AppFixture.storedSettings().getAlarmSettings().getAlarmSensibility() == 4);
            AlarmSettings stored = AppFixture.storedSettings().getAlarmSettings();
            assertTrue(stored.isAlarm());
        }
    }

    @Test
    public void alarmReachesBondLock() {
        alarmOnAtSensitivityFour(new StandInLock(StandInLock.Type.PLUS, "C0:FF:EE:00:00:01", "Lock one"), "LOCK_ID");
    }

    @Test
    public void alarmReachesGpsLockAndServer() {
        // Sign-in comes before connecting; lock id "1001" is the server device 1001 read below.
        AppFixture.signIn(app);
        alarmOnAtSensitivityFour(new StandInLock(StandInLock.Type.NO_BOND_GPS, "C0:FF:EE:00:00:05", "Lock gps"), "1001");
        // has() is checked before get(), so each poll returns false instead of throwing while
        // alarmMode is still absent; the server must end up with the same 0x10 the lock received.
        app.waitUntil("settings synced", () -> app.server().getDevice(1001).getAsJsonObject("attributes").has("alarmMode")
                && app.server().getDevice(1001).getAsJsonObject("attributes").get("alarmMode").getAsInt() == 0x10);
        JsonObject attributes = app.server().getDevice(1001).getAsJsonObject("attributes");
        assertTrue(attributes.get("alarmArmed").getAsBoolean());
    }
}

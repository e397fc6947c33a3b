/*
 * Tests the automatic-reconnect screen with a step-detector sensor added to Robolectric's sensor
 * manager and a bonded lock connected. It clicks the reconnect and smart-energy-saving switches in
 * a fixed order. After each step it checks the stored preferences and whether any listener is
 * registered on the shadow sensor manager. That listener list is how the test sees whether steps
 * are being watched.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.lock.StandInLock;

/** Automatic reconnect: stored, and LEService watches the steps for it only while it is on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBatteryOptimizationTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void automaticReconnectIsStoredAndWatchesTheSteps() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // The shadow sensor manager has only the sensors added to it, so the step detector is
        // added before the lock connects and the screen opens.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        AppFixture.connect(app, new StandInLock(StandInLock.Type.CLASSIC_V2, "C0:FF:EE:00:00:01", "Lock one"), "LOCK_ID");
        try (ActivityController<SettingsBatteryOptimizationActivity> screen = AppFixture.openSettings(app, R.id.activity_settings_menu_automatic_reconnect_tv, SettingsBatteryOptimizationActivity.class)) {
            // Reconnect off and on again: the smart energy saving comes on with it
            screen.get().findViewById(R.id.activity_settings_battery_optimization_automatic_reconnect_sw).performClick();
            screen.get().findViewById(R.id.activity_settings_battery_optimization_automatic_reconnect_sw).performClick();
            app.idle();
            // Loading with default false passes only if true was actually stored; at this point no
            // listener is registered yet.
            assertTrue(SharedPreferencesManager.getInstance().load("BATTERY_OPTIMIZATION", false));
            assertTrue(sensors.getListeners().isEmpty());

            screen.get().findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_sw).performClick();
            app.idle();
            // After the smart-energy-saving click, a sensor listener is registered.
            assertFalse(sensors.getListeners().isEmpty());

            screen.get().findViewById(R.id.activity_settings_battery_optimization_automatic_reconnect_sw).performClick();
            app.idle();
            // Loading with default true passes only if false was stored; with reconnect off the
            // listener is gone again.
            assertFalse(SharedPreferencesManager.getInstance().load("AUTOMATIC_RECONNECT", true));
            assertTrue(sensors.getListeners().isEmpty());
            screen.pause().stop();
            // The stored-settings check runs after the screen is paused and stopped, and it polls
            // until reconnect reads off.
            app.waitUntil("stored", () -> !AppFixture.storedSettings().isAutomacticReconnect());
        }
    }
}

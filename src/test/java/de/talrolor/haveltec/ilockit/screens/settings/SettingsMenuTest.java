/*
 * Opens the settings menu with no lock stored and both Bluetooth permissions granted, then checks
 * that the menu items are hidden and that the setup button starts SetUpActivity in a new task.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings menu without a lock: it offers the setup instead of the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void withoutALockTheMenuLeadsToTheSetup() {
        // Both permissions are granted before the screen is built, so the test covers the case of
        // no lock, not of a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        try (ActivityController<SettingsMenuActivity> menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup()) {
            app.idle();
            assertEquals(View.GONE, menu.get().findViewById(R.id.activity_settings_menu_items_layout).getVisibility());
            menu.get().findViewById(R.id.activity_settings_menu_set_up_btn).performClick();
            Intent setUp = shadowOf(menu.get()).getNextStartedActivity();
            assertEquals(SetUpActivity.class.getName(), setUp.getComponent().getClassName());
            // Compares the whole flag value, so exactly these two flags must be set: a new task,
            // with the old one cleared.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, setUp.getFlags());
        }
    }
}

package de.talrolor.haveltec.ilockit.screens.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.intro.IntroActivity;
import de.talrolor.haveltec.ilockit.screens.permissions.PermissionActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: launcher routing, the intro and its way out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void firstStartShowsTheIntroAndSkippingItOpensPermissions() {
        try (ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup()) {
            app.idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(splash.get().isFinishing());

            try (ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, next).setup()) {
                app.idle();
                intro.get().findViewById(R.id.activity_intro_welcome_skip_btn).performClick();
                Intent permissions = shadowOf(intro.get()).getNextStartedActivity();
                assertEquals(PermissionActivity.class.getName(), permissions.getComponent().getClassName());
                assertFalse(SharedPreferencesManager.getInstance().load("SHOW_WELCOME_INTRO", true));
            }
        }
    }

    @Test
    public void laterStartGoesHome() {
        SharedPreferencesManager.getInstance().save("SHOW_WELCOME_INTRO", false);
        try (ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup()) {
            app.idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup()) {
                app.idle();
                assertFalse(home.get().isFinishing());
            }
        }
    }
}

/*
 * Robolectric tests of the launch path. SplashActivity picks the intro or Home by the
 * SHOW_WELCOME_INTRO preference, the intro's skip leads to PermissionActivity, and the permission
 * pages end in sign-up. Each step builds the next activity from the Intent the previous one
 * started, and app.idle() first lets posted work run so that intent exists. The last test reads
 * the FirebaseMessaging topics after Splash has loaded the stored lock. It compares the topics at
 * two firmware versions.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.intro.IntroActivity;
import de.talrolor.haveltec.ilockit.screens.permissions.PermissionActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** The start: launcher routing, the intro and the permissions that follow it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void firstStartShowsTheIntroAndSkippingItOpensPermissions() {
        // With SHOW_WELCOME_INTRO never saved, Splash must choose the intro.
        try (ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup()) {
            app.idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(splash.get().isFinishing());

            // The intro is built from the very intent Splash started, so it sees the same extras.
            try (ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, next).setup()) {
                app.idle();
                intro.get().findViewById(R.id.activity_intro_welcome_skip_btn).performClick();
                Intent permissions = shadowOf(intro.get()).getNextStartedActivity();
                assertEquals(PermissionActivity.class.getName(), permissions.getComponent().getClassName());
                // Skipping saves the flag as false. laterStartGoesHome shows that a start with the
                // flag false opens Home.
                assertFalse(SharedPreferencesManager.getInstance().load("SHOW_WELCOME_INTRO", true));
            }
        }
    }

    @Test
    public void laterStartGoesHome() {
        // Saving the flag as false before Splash is built makes this a start after the intro has
        // been seen.
        SharedPreferencesManager.getInstance().save("SHOW_WELCOME_INTRO", false);
        try (ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup()) {
            app.idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
            try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup()) {
                app.idle();
                // Home must stay open even though no account is signed in here.
                assertFalse(home.get().isFinishing());
            }
        }
    }

    @Test
    public void permissionsAskForLocationThenBatteryAndEndInSignUp() {
        try (ActivityController<PermissionActivity> permissions = Robolectric.buildActivity(PermissionActivity.class).setup()) {
            PermissionActivity activity = permissions.get();
            app.idle();
            // Page 0 is the location page, and pressing agree must issue a runtime request for
            // ACCESS_FINE_LOCATION.
            agree(activity, 0);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            // Robolectric shows no system dialog. The permission is granted on the application
            // first, so any later check sees it, and then the result is delivered by hand.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            app.idle();

            // Page 1 is the battery page. Agreeing must start the system screen for ignoring
            // battery optimizations, as an activity for result.
            agree(activity, 1);
            Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
            // The PowerManager shadow is set to ignoring before the result is delivered, as if the
            // user had allowed it.
            shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
            shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
            app.idle();

            Intent next = shadowOf(activity).getNextStartedActivity();
            // SHOW_SIGN_UP set to true sends the account screen to sign-up, and the permission
            // screen finishes.
            assertEquals(SignInSignUpActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("SHOW_SIGN_UP", false));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void splashSubscribesOutdatedFirmwareByTheStoredLock() {
        // At the version stored here, Splash must subscribe no _outdated_fw topic. After the
        // version is lowered to 22, it must subscribe one.
        Lock stored = AppFixture.store(app, new Lock("C0:FF:EE:00:00:01", "LOCK_ID", "LOCK-01", "1,2,3", "NULL", 80, 1, 0.0, 0.0, 24, 3));
        assertFalse(topicsAfterSplash().toString().contains("_outdated_fw"));

        stored.setFirmwareVersion(22);
        // The lowered version is written before the second Splash is built.
        new DbUpdateLock().execute(stored);
        assertTrue(topicsAfterSplash().toString().contains("_outdated_fw"));
    }

    /**
     * Builds a new Splash, waits until its database load is done, and returns the topics
     * FirebaseMessaging holds at that point.
     */
    private Set<String> topicsAfterSplash() {
        try (ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup()) {
            // Database tasks run one after another: when this one is done, Splash's is too.
            AtomicBoolean loaded = new AtomicBoolean();
            new DbGetAllForALock((lock, settings, keyFob) -> loaded.set(true)).execute();
            app.waitUntil("Splash's lock loaded", loaded::get);
            return FirebaseMessaging.getInstance().getTopics();
        }
    }

    /** Presses agree on the page shown (the pager holds its neighbours too). */
    private static void agree(PermissionActivity activity, int page) {
        // Fails early if the pager is not on the expected page.
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.nonSwipeableViewPager)).getCurrentItem());
        // The index in the fragment manager's list is used as the page index.
        activity.getSupportFragmentManager().getFragments().get(page).requireView()
                .findViewById(R.id.fragment_permission_agree_btn).performClick();
    }
}

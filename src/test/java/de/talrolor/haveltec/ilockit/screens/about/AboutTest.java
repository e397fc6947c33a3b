/*
 * Exercises AboutActivity with locks stored through AppFixture. The first test shows a plain lock:
 * the app and firmware version lines, an empty expiry line, and a licence button that starts
 * LicenseActivity, which is then built from that same intent. The second test signs in and selects
 * a GPS lock whose stored expiry is old, so the screen gets the date from the server, stores it on
 * the lock and shows it in alarm red with an explanation. Choosing the plain lock in the drawer
 * then restores the normal colour and hides the explanation.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Info screen: versions, the GPS subscription's expiry and the licences. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void infoShowsTheAppAndFirmwareVersionsAndOpensTheLicences() {
        // A lock without a GPS subscription, so its firmware line has no GPS prefix and its expiry
        // line stays empty.
        StartApplication.setLock(AppFixture.store(app, new Lock("C0:FF:EE:00:00:31", "LOCK_ID", "Bike", "PERS_CODE", "NULL", -1, 0, 0, 0, 23, 1,
                false, false, false, false, true, false, false, null, "NULL", "NULL", "NULL")));
        try (ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup()) {
            assertEquals("Version 3.0.0", text(about, R.id.activity_about_version_name_tv));
            assertEquals("Firmware 23", text(about, R.id.activity_about_firmwareversion_tv));
            assertEquals("", text(about, R.id.activity_about_expire_date_tv));

            about.get().findViewById(R.id.activity_about_license_credits_btn).performClick();
            Intent licence = shadowOf(about.get()).getNextStartedActivity();
            assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
            // The licence screen is built from the exact intent the button started, so it gets
            // that intent's extras.
            try (ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class, licence).setup()) {
                assertTrue(license.get().findViewById(android.R.id.content).isShown());
            }
        }
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void anExpiredGpsSubscriptionIsAskedOfTheServerAndItsExpiryShownInRedUntilAnotherLockIsChosen() {
        // Signing in gives the screen a server to ask for the current expiry date.
        AppFixture.signIn(app);
        AppFixture.store(app, new Lock("C0:FF:EE:00:00:31", "LOCK_ID", "Bike", "PERS_CODE", "NULL", -1, 0, 0, 0, 23, 1,
                false, false, false, false, true, false, false, null, "NULL", "NULL", "NULL"));
        // This GPS lock becomes the current one, and its stored expiry is already past, which
        // makes the screen ask the server.
        StartApplication.setLock(AppFixture.store(app, new Lock("C0:FF:EE:00:00:05", "1001", "GPS Lock", "012310", "NULL", -1, 0, 0, 0, 45, 3,
                false, false, false, true, true, true, true, null, "NULL", "2023-01-31T10:00:00.000+0000", "NULL")));
        try (ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup()) {
            assertEquals("Firmware GPS 45", text(about, R.id.activity_about_firmwareversion_tv));
            // The server's date replaces the stored one and appears as day, month and year
            // separated by dots.
            app.waitUntil("the server's expiry", () -> text(about, R.id.activity_about_expire_date_tv).equals("29.02.2024"));
            assertEquals("2024-02-29T23:00:00.000+0000", StartApplication.getLock().getExpireDate());
            TextView expiry = about.get().findViewById(R.id.activity_about_expire_date_tv);
            // The date from the server is past as well, so it shows in alarm red and the
            // explanation becomes visible.
            assertEquals(ContextCompat.getColor(about.get(), R.color.alarmRed), expiry.getCurrentTextColor());
            assertEquals(View.VISIBLE, about.get().findViewById(R.id.activity_about_expire_date_explanation_tv).getVisibility());

            // the other lock, chosen in the drawer, has no subscription to run out
            AppFixture.tapLock(app, about.get(), "Bike");
            // The firmware line is the first sign that the screen has switched to the other lock.
            app.waitUntil("the other lock shown", () -> text(about, R.id.activity_about_firmwareversion_tv).equals("Firmware 23"));
            // INVISIBLE rather than GONE, so the view keeps its place in the layout.
            assertEquals(View.INVISIBLE, about.get().findViewById(R.id.activity_about_expire_date_explanation_tv).getVisibility());
            // The same TextView serves the other lock too, so its colour must go back to the
            // normal text colour.
            assertEquals(ContextCompat.getColor(about.get(), R.color.primary_text), expiry.getCurrentTextColor());
        }
    }

    /**
     * Casts the view found by the id to TextView, so the id must refer to a TextView.
     */
    private static String text(ActivityController<?> controller, int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }
}

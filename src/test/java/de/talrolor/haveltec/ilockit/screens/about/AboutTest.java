package de.talrolor.haveltec.ilockit.screens.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Info screen: versions, the GPS subscription's expiry and the licences. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void infoShowsTheAppAndFirmwareVersionsAndOpensTheLicences() {
        load(new Lock("C0:FF:EE:00:00:31", "LOCK_ID", "Bike", "PERS_CODE", "NULL", -1, 0, 0, 0, 23, 1,
                false, false, false, false, true, false, false, null, "NULL", "NULL", "NULL"));
        try (ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup()) {
            assertEquals("Version 3.0.0", text(about, R.id.activity_about_version_name_tv));
            assertEquals("Firmware 23", text(about, R.id.activity_about_firmwareversion_tv));
            assertEquals("", text(about, R.id.activity_about_expire_date_tv));

            about.get().findViewById(R.id.activity_about_license_credits_btn).performClick();
            Intent licence = shadowOf(about.get()).getNextStartedActivity();
            assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
            try (ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class, licence).setup()) {
                assertTrue(license.get().findViewById(android.R.id.content).isShown());
            }
        }
    }

    @Test
    public void anExpiredGpsSubscriptionIsAskedOfTheServerAndItsExpiryShownInRed() {
        signIn();
        load(new Lock("C0:FF:EE:00:00:05", "1001", "GPS Lock", "012310", "NULL", -1, 0, 0, 0, 45, 3,
                false, false, false, true, true, true, true, null, "NULL", "2023-01-31T10:00:00.000+0000", "NULL"));
        try (ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup()) {
            assertEquals("Firmware GPS 45", text(about, R.id.activity_about_firmwareversion_tv));
            app.waitUntil("the server's expiry", () -> text(about, R.id.activity_about_expire_date_tv).equals("29.02.2024"));
            assertEquals("2024-02-29T23:00:00.000+0000", StartApplication.getLock().getExpireDate());
            TextView expiry = about.get().findViewById(R.id.activity_about_expire_date_tv);
            assertEquals(ContextCompat.getColor(about.get(), R.color.alarmRed), expiry.getCurrentTextColor());
            assertEquals(View.VISIBLE, about.get().findViewById(R.id.activity_about_expire_date_explanation_tv).getVisibility());
        }
    }

    private static String text(ActivityController<?> controller, int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Stores the lock as the current one; the home screen loads it into the app, as at a start. */
    private void load(Lock stored) {
        Lock[] added = new Lock[1];
        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock lock) {
                added[0] = lock;
            }

            @Override
            public void onCancelled() {
            }
        }).execute(stored);
        app.waitUntil("the stored lock", () -> added[0] != null);
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", stored.getMacAddress());
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            app.waitUntil("the loaded lock", () -> stored.getMacAddress().equals(StartApplication.getLock().getMacAddress()));
        }
    }

    /** Signs in as the seed's user, as the sign-in screen does: the session cookie. */
    private void signIn() {
        app.server();
        boolean[] done = new boolean[1];
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String signInMessage) {
                done[0] = true;
            }

            @Override
            public void onSignOut(String signOutMessage) {
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase request, int errorTries) {
            }
        });
        account.signIn(new User("rider@example.org", "ride-2-work"), "");
        app.waitUntil("the sign-in", () -> done[0]);
    }
}

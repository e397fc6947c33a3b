package de.talrolor.haveltec.ilockit.screens.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Signing in with the server's account: the session, the account's GPS lock, then Home. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void serverAndPermissions() {
        app.server();
        // asked for on Android 12 and higher; the user grants them
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @Test
    public void signingInStoresTheSessionAndTheAccountsGpsLockAndOpensHome() {
        try (ActivityController<SignInSignUpActivity> screen = Robolectric.buildActivity(SignInSignUpActivity.class).setup()) {
            signIn(screen.get(), "rider@example.org", "ride-2-work");
            app.waitUntil("Home opened", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
            assertEquals(HomeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.get().isFinishing());

            SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
            assertFalse(preferences.load("TOKEN", "").isEmpty());
            assertEquals(7L, preferences.load("USER_ID", 0L));
            assertEquals("rider@example.org", preferences.load("USER_MAIL", ""));
            assertTrue(app.server().getFirebaseTokens("rider@example.org").contains(preferences.load("FIREBASE_TOKEN", "")));

            List<Lock> locks = allLocks();
            assertEquals(1, locks.size());
            Lock gps = locks.get(0);
            assertTrue(gps.isGPS() && gps.isNoBond());
            assertEquals("C0:FF:EE:00:00:05", gps.getMacAddress());
            assertEquals("1001", gps.getLockId());
            assertEquals("Blue bike", gps.getNickName());
            assertEquals(gps.getId(), StartApplication.getLock().getId());
            assertEquals("C0:FF:EE:00:00:05", preferences.load("LAST_SELECTED_DEVICE", ""));
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        try (ActivityController<SignInSignUpActivity> screen = Robolectric.buildActivity(SignInSignUpActivity.class).setup()) {
            signIn(screen.get(), "rider@example.org", "ride-2-home");
            app.waitUntil("the answer", () -> ShadowToast.shownToastCount() > 0);
            assertTrue(ShadowToast.showedCustomToast("The e-mail address or the password is wrong.", R.id.custom_toast_text));
            assertFalse(screen.get().isFinishing());
            assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
            assertEquals("", SharedPreferencesManager.getInstance().load("TOKEN", ""));
            assertTrue(allLocks().isEmpty());
        }
    }

    @Test
    public void theMailDialogsHaveTheServerMailTheAccount() {
        try (ActivityController<SignInSignUpActivity> screen = Robolectric.buildActivity(SignInSignUpActivity.class).setup()) {
            screen.get().findViewById(R.id.fragment_sign_in_forgot_password_tv).performClick();
            DialogFragment forgot = sendMail(screen.get(), "FORGOT_PASSWORD_TAG", "nobody@example.org");
            app.waitUntil("the answer", () -> ShadowToast.shownToastCount() > 0);
            assertTrue(ShadowToast.showedCustomToast("There is no account with this e-mail address.", R.id.custom_toast_text));
            assertTrue(forgot.isAdded());

            sendMail(screen.get(), "FORGOT_PASSWORD_TAG", "rider@example.org");
            app.waitUntil("the password mail sent", () -> !forgot.isAdded());
            assertEquals(List.of("password/reset"), app.server().getSentMails("rider@example.org"));

            screen.get().findViewById(R.id.fragment_sign_in_request_validation_mail_tv).performClick();
            DialogFragment validation = sendMail(screen.get(), "REQUEST_VALIDATION_MAIL_TAG", "rider@example.org");
            app.waitUntil("the validation mail sent", () -> !validation.isAdded());
            assertEquals(List.of("password/reset", "mail/validation"), app.server().getSentMails("rider@example.org"));
        }
    }

    private DialogFragment sendMail(SignInSignUpActivity screen, String tag, String mail) {
        app.idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((TextView) dialog.getView().findViewById(R.id.dialog_fragment_account_mail_et)).setText(mail);
        dialog.getView().findViewById(R.id.dialog_fragment_account_mail_send_btn).performClick();
        return dialog;
    }

    private void signIn(SignInSignUpActivity screen, String mail, String password) {
        ((TextView) screen.findViewById(R.id.fragment_sign_in_mail_et)).setText(mail);
        ((TextView) screen.findViewById(R.id.fragment_sign_in_password_et)).setText(password);
        screen.findViewById(R.id.fragment_sign_in_btn).performClick();
    }

    private List<Lock> allLocks() {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(() -> LockDatabase.getInstance(context).lockDao().getAllLocks()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            thread.shutdown();
        }
    }
}

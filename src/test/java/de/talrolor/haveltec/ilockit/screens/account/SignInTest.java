/*
 * Robolectric tests of signing in, run against the server that AppTestRule provides. Each test
 * opens SignInSignUpActivity, either through AppFixture or straight from Robolectric. It then
 * polls with app.waitUntil until an asynchronous answer shows: a started activity, a toast or a
 * dismissed dialog. Only then does it check shared preferences, the StartApplication statics, the
 * database and the server's records. The failing sign-in checks that none of the success test's
 * state is written. The mail dialog test drives both dialogs through the shared sendMail helper.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.iid.FirebaseInstanceId;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Signing in with the server's account: the session, the push token, the account's GPS lock, then Home. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Gives every test below the server, idle and waitUntil it relies on.
     */
    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void signingInStoresTheSessionAndTheAccountsGpsLockAndOpensHome() {
        // AppFixture.PASSWORD is the password that succeeds here. The try block closes the
        // controller afterwards.
        try (ActivityController<SignInSignUpActivity> screen = AppFixture.signInScreen(app, AppFixture.PASSWORD)) {
            // Sign-in answers asynchronously, so the test polls. peekNextStartedActivity leaves
            // the intent in place for the getNextStartedActivity check on the next line.
            app.waitUntil("Home opened", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
            assertEquals(HomeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            // Finishing means Home replaces the sign-in screen instead of opening above it.
            assertTrue(screen.get().isFinishing());

            SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();
            // The session cookie is held in StartApplication and persisted under COOKIE, and the
            // two copies must match.
            assertTrue(StartApplication.getCookie().startsWith("session="));
            assertEquals(StartApplication.getCookie(), preferences.load("COOKIE", null));
            assertFalse(preferences.load("TOKEN", "").isEmpty());
            // The user id and mail expected from the server for the fixture account.
            assertEquals(7L, preferences.load("USER_ID", 0L));
            assertEquals(AppFixture.MAIL, preferences.load("USER_MAIL", ""));
            // the push token the app asked for reaches the server with the sign-in
            String pushToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
            assertEquals(pushToken, preferences.load("FIREBASE_TOKEN", ""));
            // The server may keep several tokens for the account, so this only checks that this
            // one is among them.
            assertTrue(app.server().getFirebaseTokens(AppFixture.MAIL).contains(pushToken));

            // Sign-in must store exactly one lock for the account, and that lock must be both GPS
            // and no-bond.
            List<Lock> locks = AppFixture.query(db -> db.lockDao().getAllLocks());
            assertEquals(1, locks.size());
            Lock gps = locks.get(0);
            assertTrue(gps.isGPS() && gps.isNoBond());
            assertEquals("C0:FF:EE:00:00:05", gps.getMacAddress());
            assertEquals("1001", gps.getLockId());
            assertEquals("Blue bike", gps.getNickName());
            // the auth id and key the server keeps for the account's phone
            assertEquals(5, Base64.decode(gps.getAuthId(), Base64.DEFAULT)[0]);
            // NO_WRAP keeps line breaks out of the encoding, so the string can be compared
            // exactly.
            assertEquals("DjYdctwArxoBAkOCHObOQeN5zFUu82LZ6EwojSunHvA=", Base64.encodeToString(gps.getLongTermKey(), Base64.NO_WRAP));
            // The stored lock becomes the current lock, its MAC is saved as the last selected
            // device, and the GPS linked flag is set.
            assertEquals(gps.getId(), StartApplication.getLock().getId());
            assertEquals("C0:FF:EE:00:00:05", preferences.load("LAST_SELECTED_DEVICE", ""));
            assertTrue(preferences.load("GPS Lock_DEVICE_LINKED", false));
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        // Any password other than AppFixture.PASSWORD is refused.
        try (ActivityController<SignInSignUpActivity> screen = AppFixture.signInScreen(app, "ride-2-home")) {
            // The refusal comes asynchronously as a toast, so the test waits for the first toast
            // before checking its text.
            app.waitUntil("the answer", () -> ShadowToast.shownToastCount() > 0);
            assertTrue(ShadowToast.showedCustomToast("The e-mail address or the password is wrong.", R.id.custom_toast_text));
            // Nothing a sign-in writes may remain: no finish, no next activity, no token and no
            // stored locks.
            assertFalse(screen.get().isFinishing());
            assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
            assertEquals("", SharedPreferencesManager.getInstance().load("TOKEN", ""));
            assertTrue(AppFixture.query(db -> db.lockDao().getAllLocks()).isEmpty());
        }
    }

    @Test
    public void theMailDialogsHaveTheServerMailTheAccount() {
        // The server is touched before the screen is built, because this screen comes straight
        // from Robolectric and not from AppFixture.
        app.server();
        try (ActivityController<SignInSignUpActivity> screen = Robolectric.buildActivity(SignInSignUpActivity.class).setup()) {
            screen.get().findViewById(R.id.fragment_sign_in_forgot_password_tv).performClick();
            DialogFragment forgot = sendMail(screen.get(), "FORGOT_PASSWORD_TAG", "nobody@example.org");
            app.waitUntil("the answer", () -> ShadowToast.shownToastCount() > 0);
            assertTrue(ShadowToast.showedCustomToast("There is no account with this e-mail address.", R.id.custom_toast_text));
            // An unknown address leaves the dialog open, so the same dialog takes the second try.
            assertTrue(forgot.isAdded());

            sendMail(screen.get(), "FORGOT_PASSWORD_TAG", AppFixture.MAIL);
            // A known address closes the dialog, and the test treats that as the sign that the
            // mail was sent.
            app.waitUntil("the password mail sent", () -> !forgot.isAdded());
            assertEquals(List.of("password/reset"), app.server().getSentMails(AppFixture.MAIL));

            screen.get().findViewById(R.id.fragment_sign_in_request_validation_mail_tv).performClick();
            DialogFragment validation = sendMail(screen.get(), "REQUEST_VALIDATION_MAIL_TAG", AppFixture.MAIL);
            app.waitUntil("the validation mail sent", () -> !validation.isAdded());
            // List equality also checks order, so the validation mail must follow the reset mail.
            assertEquals(List.of("password/reset", "mail/validation"), app.server().getSentMails(AppFixture.MAIL));
        }
    }

    /**
     * Idles so the dialog opened by the preceding click is attached, then types the mail and
     * presses send. It returns the dialog so callers can watch isAdded. If no dialog is shown
     * under the tag, findFragmentByTag gives null and getView throws.
     */
    private DialogFragment sendMail(SignInSignUpActivity screen, String tag, String mail) {
        app.idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((TextView) dialog.getView().findViewById(R.id.dialog_fragment_account_mail_et)).setText(mail);
        dialog.getView().findViewById(R.id.dialog_fragment_account_mail_send_btn).performClick();
        return dialog;
    }
}

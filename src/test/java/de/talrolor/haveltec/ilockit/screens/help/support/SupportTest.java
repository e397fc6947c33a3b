/*
 * Checks under Robolectric that the support form refuses to send without a message, and otherwise
 * hands the system an ACTION_SEND mail wrapped in a chooser. The test first stores a lock and
 * makes it the app's current lock, so the mail body can end with that lock's details. The typed
 * subject, message and phone model, and the Android version chosen in the spinner, then flow into
 * the intent's extras.
 */
package de.talrolor.haveltec.ilockit.screens.help.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The support e-mail form. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void theMailCarriesPhoneAndroidAppAndLockDetailsAndNeedsBothFields() {
        // The expected body below names this lock "Bike" and ends with firmware 23, so the lock
        // set here as current is what the form reads.
        StartApplication.setLock(AppFixture.store(app, new Lock("C0:FF:EE:00:00:41", "LOCK_ID", "Bike", "PERS_CODE", "NULL", -1, 0, 0, 0, 23, 1,
                false, false, false, false, true, false, false, null, "NULL", "NULL", "NULL")));
        try (ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class).setup()) {
            SupportActivity activity = support.get();
            TextView subject = activity.findViewById(R.id.activity_mail_support_subject_et);
            TextView message = activity.findViewById(R.id.activity_mail_support_message_et);
            subject.setText("It does not open");
            activity.findViewById(R.id.activity_mail_support_submit_btn).performClick();
            // With only the subject filled, submit starts nothing and puts the empty-message error
            // on the message field instead.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.error_maiL_msg_empty), message.getError().toString());

            message.setText("It beeps twice.");
            ((TextView) activity.findViewById(R.id.activity_mail_support_smartphone_et)).setText("Pixel 7");
            ((Spinner) activity.findViewById(R.id.activity_mail_support_api_spinner)).setSelection(5);
            // Runs the queued main-looper tasks so the field and spinner changes are settled
            // before the second submit reads them.
            app.idle();
            activity.findViewById(R.id.activity_mail_support_submit_btn).performClick();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The mail itself travels inside the chooser under EXTRA_INTENT. Its body is the
            // message, a blank line, then one line each for phone, Android version, app version,
            // lock name and firmware. Spinner position 5 is expected to give "Pie (9)".
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("message/rfc822", mail.getType());
            assertArrayEquals(new String[]{"support@lockvendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("It does not open", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("It beeps twice.\n\nSmartphone: Pixel 7\nAndroid-Version: Pie (9)\nApp-Version: 3.0.0\n"
                    + "Schloss ID: Bike\nFirmware-Version: 23", mail.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}

/*
 * Opens Home on a classic StandInLock with a preset lock-state counter, makes one lock-state
 * change to bring up the rating prompt, and follows its thumbs-down path to the support screen
 * with the feedback subject filled in.
 */
package de.talrolor.haveltec.ilockit.screens.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.lock.StandInLock;

/** The rating prompt that the home screen offers after many lock state changes. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    private static final String MAC = "C0:FF:EE:00:00:51";

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void theFeedbackPathOpensSupportWithTheFeedbackSubject() {
        // With the counter already at 19, the single change below is enough for Home to show the
        // prompt.
        SharedPreferencesManager.getInstance().save("LOCKSTATE_COUNTER", 19);
        StandInLock lock = new StandInLock(StandInLock.Type.CLASSIC, MAC);
        try (ActivityController<HomeActivity> home = AppFixture.openHome(app, lock, AppFixture.lockOf(lock, "LOCK_ID"))) {
            lock.setLockState(1);
            app.waitUntil("the rating prompt", () -> AppFixture.dialog(home.get(), "TAG_RATING") != null);
            View dialog = AppFixture.dialog(home.get(), "TAG_RATING").getView();

            // Thumbs down marks the app as rated at once, before any support visit, and reveals
            // the support button.
            dialog.findViewById(R.id.dialog_fragment_rating_thumps_down_iv).performClick();
            assertTrue(SharedPreferencesManager.getInstance().load("HAS_RATED", false));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_fragment_rating_go_to_support_btn).getVisibility());
            dialog.findViewById(R.id.dialog_fragment_rating_go_to_support_btn).performClick();

            Intent next = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());
            // The support button starts SupportActivity and finishes Home.
            assertTrue(home.get().isFinishing());
            // Opened with the intent Home started; its subject field must hold the feedback text.
            try (ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class, next).setup()) {
                assertEquals(support.get().getString(R.string.feedback_i_lock_it_app),
                        ((TextView) support.get().findViewById(R.id.activity_mail_support_subject_et)).getText().toString());
            }
        }
    }
}

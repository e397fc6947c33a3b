package de.talrolor.haveltec.ilockit.screens.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.lock.StandInLock;

/** The rating prompt that the home screen offers after many lock state changes. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    private static final String MAC = "C0:FF:EE:00:00:51";

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void theFeedbackPathOpensSupportWithTheFeedbackSubject() {
        StandInLock lock = new StandInLock(StandInLock.Type.CLASSIC, MAC);
        lock.setInRange(true);
        Lock[] added = new Lock[1];
        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock lock) {
                added[0] = lock;
            }

            @Override
            public void onCancelled() {
            }
        }).execute(new Lock(MAC, "LOCK_ID", "Bike", "PERS_CODE", "NULL", -1, 0, 0, 0, 23, 1,
                false, false, false, false, true, false, false, null, "NULL", "NULL", "NULL"));
        app.waitUntil("the stored lock", () -> added[0] != null);
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", MAC);
        SharedPreferencesManager.getInstance().save("LOCKSTATE_COUNTER", 19);

        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            waitFor("the connection", () -> StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.CONNECTED));
            lock.setLockState(0);
            waitFor("the rating prompt", () -> home.get().getSupportFragmentManager().findFragmentByTag("TAG_RATING") != null);
            View dialog = ((RatingDialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("TAG_RATING")).getView();

            dialog.findViewById(R.id.dialog_fragment_rating_thumps_down_iv).performClick();
            assertTrue(SharedPreferencesManager.getInstance().load("HAS_RATED", false));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_fragment_rating_go_to_support_btn).getVisibility());
            dialog.findViewById(R.id.dialog_fragment_rating_go_to_support_btn).performClick();

            Intent next = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(home.get().isFinishing());
            try (ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class, next).setup()) {
                assertEquals(support.get().getString(R.string.feedback_i_lock_it_app),
                        ((TextView) support.get().findViewById(R.id.activity_mail_support_subject_et)).getText().toString());
            }
        }
    }

    /** As app.waitUntil, with the looper's clock going along with real time for the stand-ins' delays. */
    private void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        app.idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            app.idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}

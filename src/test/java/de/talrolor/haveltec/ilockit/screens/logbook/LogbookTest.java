/*
 * Drives the logbook screen with Robolectric against a StandInLock connected through AppFixture.
 * It checks that the lock's reports are stored and listed newest first in several situations:
 * while the screen is open, while it is in the background, with filters on, after clearing, after
 * switching locks and with logging off. Each test first connects the lock and feeds it reports
 * through report(), which waits until the database holds the running total, so the entries exist
 * in a known order before the screen is built. rows() reads back what the RecyclerView shows and
 * stored() what the database holds for the current lock, and the assertions compare the two.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.lock.StandInLock;

/**
 * The logbook of a plus lock: what the Bluetooth layer stores of the lock's reports, shown newest
 * first and live, its filters, clearing and switching logging off.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookTest {

    /**
     * MAC is the lock connectPlusLock() creates; OTHER_MAC is used only for the second lock in the
     * lock-switching test.
     */
    private static final String MAC = "C0:FF:EE:00:00:03";
    private static final String OTHER_MAC = "C0:FF:EE:00:00:04";

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * Used only by rows(), to turn string resource ids into the texts that the rows start with.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by connectPlusLock(), which each test calls first; the report lambdas call methods on
     * it, so it must be set before any report.
     */
    private StandInLock standIn;

    @Test
    public void reportsOfTheLockShowNewestFirstAndNewOnesAppear() {
        // Gives the phone a position before the reports, so the closing entry carries one and its
        // row offers the map icon clicked at the end.
        AppFixture.phoneAt(52.4, 13.06);
        connectPlusLock();
        // Lock state 1 is listed as a closing, 3 as the move error, and triggerAlarm as an alarm;
        // the count argument is the running total 1, 2, 3, not a per-report number.
        report(() -> standIn.setLockState(1), 1);
        report(() -> standIn.setLockState(3), 2);
        report(standIn::triggerAlarm, 3);
        try (ActivityController<LogbookActivity> logbook = Robolectric.buildActivity(LogbookActivity.class).setup()) {
            // Newest first: the alarm, stored third, is on top, and the closing, stored first, is
            // at the bottom.
            assertEquals(Arrays.asList(R.string.history_entry_alarm, R.string.history_error_move_lock, R.string.history_entry_closed),
                    rows(logbook.get()));

            // Made while the screen is open and without report(), so the row has to come from the
            // live update, not from the load at setup.
            standIn.setLockState(0);
            app.waitUntil("the opening shown", () -> rows(logbook.get()).size() == 4);
            // The opening is now newest, so it takes row 0 and pushes the closing down to row 3,
            // the row whose map icon is clicked next.
            assertEquals(R.string.history_entry_opened, (int) rows(logbook.get()).get(0));

            // a close with a position offers it on the map
            row(logbook.get(), 3).findViewById(R.id.history_list_item_map_iv).performClick();
            // Lets the click's fragment work run before the fragment is looked up by its tag.
            app.idle();
            assertNotNull(logbook.get().getSupportFragmentManager().findFragmentByTag("TAG_MAP"));
        }
    }

    @Test
    public void filterHidesItsTypeAndClearEmptiesTheLogbookAfterConfirming() {
        connectPlusLock();
        report(() -> standIn.setLockState(1), 1);
        report(standIn::triggerAlarm, 2);
        try (ActivityController<LogbookActivity> logbook = Robolectric.buildActivity(LogbookActivity.class).setup()) {
            // A first click on the alarm filter hides the alarm and leaves only the closing; the
            // second click below brings it back.
            logbook.get().findViewById(R.id.activity_logbook_filter_alarm_iv).performClick();
            app.waitUntil("alarms hidden", () -> rows(logbook.get()).equals(List.of(R.string.history_entry_closed)));
            logbook.get().findViewById(R.id.activity_logbook_filter_alarm_iv).performClick();
            app.waitUntil("alarms shown", () -> rows(logbook.get()).size() == 2);

            logbook.get().findViewById(R.id.activity_logbook_clear_iv).performClick();
            app.idle();
            // The clear button only asks: after idling, both rows are still listed until the
            // dialog tagged TAG_CLEAR_HISTORY is confirmed.
            assertEquals(2, rows(logbook.get()).size());
            AppFixture.confirm(AppFixture.dialog(logbook.get(), "TAG_CLEAR_HISTORY").getDialog());
            // Clearing must empty both the list and the lock's stored lock states and alarms, so
            // stored() has to reach 0 as well.
            app.waitUntil("the logbook emptied", () -> rows(logbook.get()).isEmpty() && stored() == 0);
        }
    }

    @Test
    public void reportsWhileTheLogbookIsInTheBackgroundShowWhenItReturns() {
        connectPlusLock();
        report(() -> standIn.setLockState(1), 1);
        try (ActivityController<LogbookActivity> logbook = Robolectric.buildActivity(LogbookActivity.class).setup()) {
            // The screen goes to the background before the next two reports, so they are stored
            // while it is stopped and must appear when it returns.
            logbook.pause().stop();
            report(() -> standIn.setLockState(3), 2);
            report(() -> standIn.setLockState(0), 3);
            // After restart and resume the list must hold all three entries newest first: the
            // opening, the move error, then the closing.
            logbook.restart().resume();
            app.waitUntil("all three shown", () -> rows(logbook.get()).equals(
                    List.of(R.string.history_entry_opened, R.string.history_error_move_lock, R.string.history_entry_closed)));
        }
    }

    @Test
    public void aFilterSwitchedOffHidesNewReportsOfItsTypeAndOnAgainShowsThemAll() {
        connectPlusLock();
        report(() -> standIn.setLockState(1), 1);
        try (ActivityController<LogbookActivity> logbook = Robolectric.buildActivity(LogbookActivity.class).setup()) {
            // Reported after setup, so the alarm reaches the list as a live update before the
            // filters are tested.
            report(standIn::triggerAlarm, 2);
            app.waitUntil("the alarm shown", () -> rows(logbook.get()).size() == 2);
            logbook.get().findViewById(R.id.activity_logbook_filter_alarm_iv).performClick();
            // With both the alarm filter and the lock-state filter off, the two rows, one of each
            // type, disappear.
            logbook.get().findViewById(R.id.activity_logbook_filter_lock_states_iv).performClick();
            app.waitUntil("both hidden", () -> rows(logbook.get()).isEmpty());

            report(() -> standIn.setLockState(0), 3);
            // report() has already waited for the opening to be stored, so an empty list here
            // shows the filter kept the new entry out, not that it was still on its way.
            assertEquals(List.of(), rows(logbook.get()));

            logbook.get().findViewById(R.id.activity_logbook_filter_alarm_iv).performClick();
            logbook.get().findViewById(R.id.activity_logbook_filter_lock_states_iv).performClick();
            app.idle();
            // Switching both filters on again must show everything stored, newest first, including
            // the opening that arrived while hidden.
            assertEquals(List.of(R.string.history_entry_opened, R.string.history_entry_alarm, R.string.history_entry_closed),
                    rows(logbook.get()));
        }
    }

    @Test
    public void switchingToAnotherLockShowsItsLogbookItsLoggingAndItsNewReports() {
        StandInLock other = new StandInLock(StandInLock.Type.PLUS, OTHER_MAC);
        Lock otherLock = AppFixture.lockOf(other, "OTHER_LOCK_ID");
        otherLock.setNickName("Second bike");
        otherLock.setLogginOn(false);
        // The second lock is stored with logging off before the first one connects; otherId is its
        // database id, which the later waits compare against.
        int otherId = AppFixture.store(app, otherLock).getId();
        connectPlusLock();
        report(() -> standIn.setLockState(1), 1);
        // Put in range only after connectPlusLock(), so the connection at setup goes to the first
        // lock and the tap below has to switch to this one.
        other.setInRange(true);
        try (ActivityController<LogbookActivity> logbook = Robolectric.buildActivity(LogbookActivity.class).setup()) {
            AppFixture.tapLock(app, logbook.get(), "Second bike");
            // Checks both sides: the app's current lock is now the other one, and the StandInLock
            // sees the connection.
            app.waitUntil("the other lock connected", () -> StartApplication.getLock().getId() == otherId && other.isConnected());
            // The list now belongs to the other lock, so the first lock's closing is not carried
            // over.
            app.waitUntil("its empty logbook shown", () -> rows(logbook.get()).isEmpty());

            // its logging is off, so the tap turns it on
            logbook.get().findViewById(R.id.activity_logbook_log_on_off_iv).performClick();
            // The toggle's result is checked in the database, through the stored lock's logginOn
            // flag, rather than on screen.
            app.waitUntil("its logging on stored", () -> AppFixture.query(db -> db.lockDao().getLockById(otherId)).isLogginOn());
            // Reported directly on the other lock; with its logging now on, the move error must
            // become its only row.
            other.setLockState(3);
            app.waitUntil("its error shown", () -> rows(logbook.get()).equals(List.of(R.string.history_error_move_lock)));
        }
    }

    @Test
    public void loggingOffStopsNewEntriesForTheLock() {
        connectPlusLock();
        report(() -> standIn.setLockState(1), 1);
        try (ActivityController<LogbookActivity> logbook = Robolectric.buildActivity(LogbookActivity.class).setup()) {
            // One tap turns logging off for the connected lock, whose database id is read next for
            // the wait.
            logbook.get().findViewById(R.id.activity_logbook_log_on_off_iv).performClick();
            int lockId = StartApplication.getLock().getId();
            app.waitUntil("logging off stored", () -> !AppFixture.query(db -> db.lockDao().getLockById(lockId)).isLogginOn());

            // These reports skip report(): its wait for a higher count could never be met while
            // nothing is stored.
            standIn.setLockState(0);
            standIn.setLockState(4);
            standIn.triggerAlarm();
            // With nothing expected to change there is no condition to wait on, so the test idles
            // for a fixed second and then checks that the count stayed at the single closing.
            app.idleFor(1000);
            assertEquals(1, stored());
            assertEquals(List.of(R.string.history_entry_closed), rows(logbook.get()));
        }
    }

    /** A plus lock set up before and in range, connected as the app connects it on start. */
    private void connectPlusLock() {
        standIn = new StandInLock(StandInLock.Type.PLUS, MAC);
        // Afterwards StartApplication.getLock() returns this lock, which stored() and the tests'
        // id lookups rely on.
        AppFixture.connect(app, standIn, "LOCK_ID");
    }

    /** The lock reports something; the app stores it as the logbook's entry number count. */
    private void report(Runnable lockReport, int count) {
        lockReport.run();
        // count is the total the database must hold for the current lock, lock states and alarms
        // together; the third report of a test passes 3.
        app.waitUntil("entry " + count + " stored", () -> stored() == count);
        app.idleFor(50);
    }

    private int stored() {
        // Counts for whichever lock is current, so after a lock switch it counts that lock.
        int id = StartApplication.getLock().getId();
        // Lock states and alarms are summed: one closing and one alarm give 2.
        return AppFixture.query(db -> db.lockstateDao().getLockstatesById(id).size() + db.alarmDao().getAlarmsById(id).size());
    }

    /** The rows shown, top down, as the string resource of their first line. */
    private List<Integer> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.activity_logbook_rv);
        List<Integer> rows = new ArrayList<>();
        // A RecyclerView has children only for rows it has laid out, so this reads the rows on
        // screen, top down, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.history_list_item_text)).getText().toString();
            for (int id : new int[]{R.string.history_entry_alarm, R.string.history_entry_closed, R.string.history_entry_opened,
                    R.string.history_error_move_lock, R.string.history_error_lock_blocked_while_closing,
                    R.string.history_error_lock_blocking_while_opening}) {
                // A row counts when its text starts with the resource's text followed by a
                // newline; a row that matches none of the six is left out, so list sizes compare
                // known entries only.
                if (text.startsWith(context.getString(id) + "\n")) {
                    rows.add(id);
                }
            }
        }
        return rows;
    }

    private View row(Activity activity, int index) {
        // index counts from the top of the laid-out rows; getChildAt returns null past the last
        // one.
        return ((RecyclerView) activity.findViewById(R.id.activity_logbook_rv)).getChildAt(index);
    }
}

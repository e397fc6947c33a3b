/*
 * Shows the stored history of the currently selected lock as a filterable list and keeps it
 * current while the screen is visible. getLockData loads a snapshot of the lock, and unionList
 * rebuilds histories from it. Two forever-observers on the lock state and alarm LiveData then
 * append each newly stored record. Three filter flags decide which event types enter histories,
 * and the add and remove helpers patch histories when a flag flips. After each change the whole
 * list goes to the view; onStop detaches the observers, and onRestart reloads before reattaching
 * them.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLockDataById;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class LogbookActivity extends BaseNavDrawerActivity implements

        OnDatabaseTask,
        AlertDialogFragment.AlertDialogListener,
        LogbookViewMvc.Listener {

    private static final String LOG_TAG = LogbookActivity.class.getName();


    // UI
    private LogbookViewMvc logbookViewMvc;

    private SharedPreferencesManager sharedPreferencesManager;
    private LockDatabase lockDatabase;

    /**
     * Snapshot from the last getLockData; the observers overwrite its lock state and alarm lists.
     * It is null after positiveClick, which onLogbookClearClicked checks before offering the
     * dialog.
     */
    private Lock lock;
    /**
     * All three filters start on. Each flag decides what unionList and the observers add, and
     * tells its click handler whether to remove or re-add that type, so histories is expected to
     * hold a type exactly when its flag is on.
     */
    private boolean isLockstateFilter = true;
    private boolean isAlarmFilter = true;
    private boolean isLockErrorFilter = true;
    /**
     * Mirrors the lock's logging switch: it is read from StartApplication's lock on create and on
     * lock switch, then flipped and written back in onLoggingEnbledClicked.
     */
    private boolean isLoggingEnabled;

    /**
     * Entries currently shown, in no particular order. unionList replaces it, while the observers
     * and filter helpers extend or prune it in place; every change is followed by replaceAllEntrys
     * so the view gets the whole list.
     */
    private List<Logbook> histories;
    /**
     * Kept in fields so that onStop, onRestart and setUpLayout can detach and reattach the same
     * observer objects.
     */
    private LiveData<List<Lock.Lockstate>> lockstateData;
    private LiveData<List<Lock.Alarm>> alarmData;



    // Listener
    private final Observer<List<Lock.Alarm>> alarmObserver = new Observer<List<Lock.Alarm>>() {
        @Override
        public void onChanged(List<Lock.Alarm> alarms) {

            // The emitted list holds all stored alarms of the lock, so the snapshot that
            // addAllAlarms copies from keeps the alarms added live.
            if (lock != null) {
                lock.setAlarms(alarms);
            }

            // Only the last element of the emitted list becomes an entry, so each emission is
            // taken to add one alarm at the end, and none while the alarm filter is off. The first
            // emission after observeForever repeats an alarm already loaded by getLockData. The
            // adapter shows entries with equal times once, but histories keeps both.
            if (!alarms.isEmpty() && isAlarmFilter) {
                int newIndex = alarms.size() - 1;
                Logbook logbook = new Logbook(Logbook.Event.ALARM, alarms.get(newIndex).getZdt());
                histories.add(logbook);
                logbookViewMvc.replaceAllEntrys(histories);

            }

        }
    };

    /**
     * Registered with observeForever, so it runs without a lifecycle owner until onStop or
     * setUpLayout removes it.
     */
    private final Observer<List<Lock.Lockstate>> lockstateObserver = new Observer<List<Lock.Lockstate>>() {
        @Override
        public void onChanged(List<Lock.Lockstate> lockstates) {
            if (lock != null) {
                lock.setLockstates(lockstates);
            }
            if (!lockstates.isEmpty()) {

                // Same rule as the alarm observer: only the newest lock state is appended, as
                // LOCK_ERROR when it carries an error and otherwise as LOCKSTATE, each only while
                // its filter is on.
                int newIndex = lockstates.size() - 1;
                if (lockstates.get(newIndex).getLockError() != null) {

                    Logbook logbook = new Logbook(Logbook.Event.LOCK_ERROR, Integer.valueOf(lockstates.get(newIndex).getState()), lockstates.get(newIndex).getZdt(), lockstates.get(newIndex).getLockError());
                    if (isLockErrorFilter) {
                        histories.add(logbook);
                    }
                } else {
                    Logbook logbook = new Logbook(Logbook.Event.LOCKSTATE, Integer.valueOf(lockstates.get(newIndex).getState()), lockstates.get(newIndex).getZdt(), null);

                    // Coordinates are copied only for state 1, which getLockstateStatistics counts
                    // as closed.
                    if (logbook.getLockstate() == 1) {
                        logbook.setLongitude(lockstates.get(newIndex).getLongitude());
                        logbook.setLatitude(lockstates.get(newIndex).getLatitude());
                    }

                    if (isLockstateFilter) {
                        histories.add(logbook);
                    }

                }
                logbookViewMvc.replaceAllEntrys(histories);

            }
        }

    };

    /**
     * Newest first: t1 is compared to the first argument, the reverse of Logbook.compareTo.
     * Example: entries at 10:00 and 11:00 come out as 11:00, then 10:00.
     */
    private static final Comparator<Logbook> SORT_BY_DATE = new Comparator<Logbook>() {
        @Override
        public int compare(Logbook logbook, Logbook t1) {
            return t1.getHistoryTime().compareTo(logbook.getHistoryTime());
        }
    };





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // --------------------------------------------------------------------------------------
        // Init
        // --------------------------------------------------------------------------------------
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        lockDatabase = LockDatabase.getInstance(this);

        // StartApplication.getLock() is the currently selected lock; every query and the toolbar
        // text here use it.
        isLoggingEnabled = StartApplication.getLock().isLogginOn();
        logbookViewMvc = new LogbookViewMvcImpl(LayoutInflater.from(this), null);


        // Uses the nickname when one is set and otherwise the lock's name, as the toolbar
        // subtitle.
        String text = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.logbook), text);
        logbookViewMvc.registerListener(this);
        logbookViewMvc.setLoggingEnabled(isLoggingEnabled);


        // Has to run before the observers are attached, since they append to histories. If it
        // throws, the logbook starts empty.
        try {
            getLockData();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // Calling unionList with empty lists still creates histories and calls setAdapter, so
            // histories is non-null before the observers append to it.
            unionList(new ArrayList<Lock.Lockstate>(), new ArrayList<Lock.Alarm>(), null);
        }


        // --------------------------------------------------------------------------------------
        //
        // Observe Live Data:
        //
        // - Lockstate: All changes in the lock status will be recognized and written into the logbook
        // - Alarm: All alerts are stored in the logbook
        //
        // --------------------------------------------------------------------------------------

        lockstateData = lockDatabase.lockstateDao().observeLockstateData(StartApplication.getLock().getId());
        // observeForever needs no lifecycle owner, so the observer has to be removed by hand in
        // onStop.
        lockstateData.observeForever(lockstateObserver);

        alarmData = lockDatabase.alarmDao().observeAlarmData(StartApplication.getLock().getId());
        alarmData.observeForever(alarmObserver);


        // --------------------------------------------------------------------------------------
        // UI
        // --------------------------------------------------------------------------------------
        setContentView(logbookViewMvc.getRootView());
    }


    /**
     * Laedt die Logbuch-Daten des aktuellen Schlosses neu und setzt den Toolbar-Text.
     */
    public void setUpLayout() {
        // unionList adds only the event types whose filter is on.
        try {
            // When this throws, lock and histories keep the data of the previously shown lock,
            // because lock is assigned only after get() returns.
            getLockData();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // The observers and the logging switch follow the current lock.
        lockstateData.removeObserver(lockstateObserver);
        alarmData.removeObserver(alarmObserver);
        lockstateData = lockDatabase.lockstateDao().observeLockstateData(StartApplication.getLock().getId());
        lockstateData.observeForever(lockstateObserver);
        alarmData = lockDatabase.alarmDao().observeAlarmData(StartApplication.getLock().getId());
        alarmData.observeForever(alarmObserver);
        isLoggingEnabled = StartApplication.getLock().isLogginOn();
        logbookViewMvc.setLoggingEnabled(isLoggingEnabled);

        String text = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.logbook), text);
    }


    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        // setUpLayout runs only when isILockITPlus() is true for the newly selected lock.
        if (StartApplication.getLock().isILockITPlus()) {
            setUpLayout();
        }
    }


    /**
     * Copies from the lock snapshot of the last getLockData, not from histories. The observers put
     * the lock's stored lock states and alarms into that snapshot as they change. After
     * positiveClick sets lock to null, all add and remove methods do nothing.
     */
    private void addAllLockstateErrors() {

        if (lock != null) {
            // Only records with an error are taken; histories holds none of them at this point,
            // because the filter was off.
            Iterator<Lock.Lockstate> iterator = lock.getLockstates().iterator();
            while (iterator.hasNext()) {
                Lock.Lockstate lockstate = iterator.next();
                if (lockstate.getLockError() != null) {
                    Logbook logbook = new Logbook(Logbook.Event.LOCK_ERROR, Integer.valueOf(lockstate.getState()), lockstate.getZdt(), lockstate.getLockError());
                    histories.add(logbook);
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void removeAllLockstatErrors() {

        if (lock != null) {
            // Iterator.remove lets entries be dropped while walking the list without a
            // ConcurrentModificationException.
            Iterator<Logbook> iterator = histories.iterator();
            while (iterator.hasNext()) {
                Logbook logbook = iterator.next();
                if (logbook.getEvent() == Logbook.Event.LOCK_ERROR) {
                    iterator.remove();
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void removeAllAlarms() {
        if (lock != null) {
            Iterator<Logbook> iterator = histories.iterator();
            while (iterator.hasNext()) {
                Logbook logbook = iterator.next();
                if (logbook.getEvent() == Logbook.Event.ALARM) {
                    iterator.remove();
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void addAllAlarms() {

        if (lock != null) {
            Iterator<Lock.Alarm> iterator = lock.getAlarms().iterator();
            while (iterator.hasNext()) {
                Lock.Alarm alarm = iterator.next();
                // Every alarm in the snapshot is re-added, including those the observer stored
                // into the snapshot while the filter was off.
                Logbook logbook = new Logbook(Logbook.Event.ALARM, alarm.getZdt());
                histories.add(logbook);
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void addAllLockstates() {

        if (lock != null) {
            Iterator<Lock.Lockstate> iterator = lock.getLockstates().iterator();
            while (iterator.hasNext()) {
                Lock.Lockstate lockstate = iterator.next();

                if (lockstate.getLockError() == null) {
                    Logbook logbook = new Logbook(Logbook.Event.LOCKSTATE, Integer.valueOf(lockstate.getState()), lockstate.getZdt(), null);

                    // Same rule as unionList: only error-free state 1 records carry coordinates.
                    if (lockstate.getState() == 1) {
                        logbook.setLongitude(lockstate.getLongitude());
                        logbook.setLatitude(lockstate.getLatitude());
                    }

                    histories.add(logbook);
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }




    private void removeAllLockstates() {

        if (lock !=null) {
            Iterator<Logbook> iterator = histories.iterator();
            while (iterator.hasNext()) {
                Logbook logbook = iterator.next();

                if (logbook.getEvent() == Logbook.Event.LOCKSTATE) {
                    iterator.remove();
                }

            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }



    /**
     * Rebuilds histories from scratch. Each lock state becomes one entry: LOCK_ERROR without
     * coordinates when getLockError() is non-null, otherwise LOCKSTATE with coordinates only for
     * state 1. Entries of a type whose filter is off are left out. gpsData is not read here.
     */
    private void unionList(List<Lock.Lockstate> lockstateData, List<Lock.Alarm> alarmData, List<Lock.LockGPSData> lockGPSData) {

        // Starting from a new list drops everything appended by the observers or the filter
        // helpers, so a reload never doubles entries.
        histories = new ArrayList<>();


        Iterator<Lock.Lockstate> lockstateIterator = lockstateData.iterator();
        while (lockstateIterator.hasNext()) {
            Lock.Lockstate ls = lockstateIterator.next();


            // Each record is built as LOCKSTATE first and replaced when it has an error. A state-1
            // record with an error therefore becomes LOCK_ERROR without coordinates, while a
            // state-1 record without an error becomes LOCKSTATE with them.
            Logbook logbook = new Logbook(Logbook.Event.LOCKSTATE, Integer.valueOf(ls.getState()), ls.getZdt(), null);


            if (ls.getLockError() != null) {
                logbook = new Logbook(Logbook.Event.LOCK_ERROR, Integer.valueOf(ls.getState()), ls.getZdt(), ls.getLockError());

            } else if (ls.getState() == 1) {
                logbook.setLongitude(ls.getLongitude());
                logbook.setLatitude(ls.getLatitude());
            }
            if (logbook.getEvent() == Logbook.Event.LOCK_ERROR ? isLockErrorFilter : isLockstateFilter) {
                histories.add(logbook);
            }
        }


        Iterator<Lock.Alarm> alarmIterator = alarmData.iterator();
        while (alarmIterator.hasNext()) {
            Lock.Alarm alarm = alarmIterator.next();

            Logbook logbook = new Logbook(Logbook.Event.ALARM, alarm.getZdt());
            if (isAlarmFilter) {
                histories.add(logbook);
            }
        }

        // Hands the list and SORT_BY_DATE to the view; the order of histories itself does not
        // matter.
        logbookViewMvc.setAdapter(histories, SORT_BY_DATE);


    }


    private void getLockData() throws ExecutionException, InterruptedException {

        // get() waits for the task's result, so this method finishes only after the lock, with its
        // lock states, alarms and GPS data, has been loaded. The checked exceptions the callers
        // catch come from get().
        this.lock = new DbGetAllLockDataById(this)
                .execute(StartApplication.getLock().getId()).get();


        List<Lock.Lockstate> lockstate = lock.getLockstates();
        List<Lock.Alarm> alarms = lock.getAlarms();
        List<Lock.LockGPSData> gpsDataList = lock.getLockGpsDataData();


        unionList(lockstate, alarms, gpsDataList);

        // Debug output only. Example: three open and two closed records without errors, plus four
        // alarms, log [3, 2] and 4.
        Log.d(LOG_TAG, "getLockData: " + Arrays.toString(getLockstateStatistics(lock.getLockstates())) + "\n" + lock.getAlarms().size());

    }


    /**
     * Counts error-free records by state: index 0 for state 0 and index 1 for state 1; records
     * with an error or any other state are skipped. Example: states 0, 1 and 1 plus one error
     * record give [1, 2].
     */
    private int[] getLockstateStatistics(List<Lock.Lockstate> data) {

        // open 0, close 1
        int[] statistics = {0, 0};

        for (Lock.Lockstate lockstate : data) {
            if (lockstate.getState() == 0 && lockstate.getLockError() == null) {
                statistics[0]++;
            } else if (lockstate.getState() == 1 && lockstate.getLockError() == null) {
                statistics[1]++;
            }
        }

        return statistics;
    }

    @Override
    public void positiveClick(String tag) {
        // Empties the in-memory list and drops the snapshot, so the filter toggles cannot bring
        // old entries back from it until getLockData runs again.
        this.lock = null;
        histories.clear();
        logbookViewMvc.clearAdapter();


    }


    /*
     *
     *   Diese Methoden werden aufgerufen, sobald der User diese Activity wieder anzeigt oder
     *   sie in den Hintergrund schickt.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        logbookViewMvc.registerListener(this);
        // The observers append only the newest entry, so what was stored while stopped is loaded
        // first.
        try {
            getLockData();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        alarmData.observeForever(alarmObserver);
        lockstateData.observeForever(lockstateObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logbookViewMvc.unregisterListener(this);
        // removeObserver is called only when an active observer exists; observers added with
        // observeForever count as active.
        if (alarmData.hasActiveObservers()) {
            alarmData.removeObserver(alarmObserver);
        }
        if (lockstateData.hasActiveObservers()) {
            lockstateData.removeObserver(lockstateObserver);
        }

    }


    /*
     *
     *   Immer wenn der Back-Button gedrueckt wird, wird zur HomeActivity gewechselt und die aktuelle Activity beendet.
     *
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }


    @Override
    public void onLockstateFilterClicked() {


        // Each toggle flips the flag and swaps the icon before patching histories. The helpers do
        // nothing while lock is null, but the flag and icon still change.
        if (isLockstateFilter) {
            isLockstateFilter = false;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_STATE, getResources().getDrawable(R.drawable.icon_filter_schliessen_off));
            removeAllLockstates();
        } else {
            isLockstateFilter = true;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_STATE, getResources().getDrawable(R.drawable.icon_filter_schliessen_on));
            addAllLockstates();
        }


    }

    @Override
    public void onAlarmFilterClicked() {

        if (isAlarmFilter) {
            isAlarmFilter = false;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.ALARM, getResources().getDrawable(R.drawable.icon_filter_alarm_off));
            removeAllAlarms();
        } else {
            isAlarmFilter = true;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.ALARM, getResources().getDrawable(R.drawable.icon_filter_alarm_on));
            addAllAlarms();
        }

    }

    @Override
    public void onLockErrorFilterClicked() {

        if (isLockErrorFilter) {
            isLockErrorFilter = false;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_ERROR, getResources().getDrawable(R.drawable.icon_filter_schliessfehler_off));
            removeAllLockstatErrors();
        } else {
            isLockErrorFilter = true;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_ERROR, getResources().getDrawable(R.drawable.icon_filter_schliessfehler_on));
            addAllLockstateErrors();
        }
    }

    @Override
    public void onLogbookClearClicked() {
        // The dialog is offered only while a snapshot is loaded. After a confirmed clear, the
        // button does nothing until onRestart or a lock switch runs getLockData again.
        if (lock != null) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_fragment_clear_history_title), getString(R.string.dialog_fragment_clear_history_text), getString(R.string.clear), getString(R.string.cancel), null, "CLEAR_HISTORY_LOG", null);

            ShowDialogHelper.showDialog(dialogFragment, this, "TAG_CLEAR_HISTORY");
        }
    }

    @Override
    public void onLoggingEnbledClicked() {

        if (isLoggingEnabled) {
            isLoggingEnabled = false;
            logbookViewMvc.setLoggingEnabled(false);
        } else {
            isLoggingEnabled = true;
            logbookViewMvc.setLoggingEnabled(true);
        }
        // Writes the new value into the selected lock and saves it with DbUpdateLock; the task's
        // result is not read here.
        StartApplication.getLock().setLogginOn(isLoggingEnabled);
        new DbUpdateLock().execute(StartApplication.getLock());


    }

    /**
     * These task callbacks do nothing; getLockData reads its task's result through get() instead.
     */
    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskCompleted(boolean result) {

    }

    @Override
    public void onTaskCanceled() {

    }

    @Override
    public void negativeClick(String tag) {

    }

    @Override
    public void onComplete(String tag, Bundle args) {

    }
}

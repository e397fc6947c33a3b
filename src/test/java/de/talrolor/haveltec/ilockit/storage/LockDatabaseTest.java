/*
 * Exercises the app's database in two ways: DAO calls made directly inside AppFixture.query, and
 * AsyncTask database tasks whose results are awaited with app.waitUntil. A wait ends on a task's
 * FINISHED status, on an AtomicReference that a listener fills, or on observed LiveData. Each test
 * writes rows by one path and reads them back by another: a lock's settings and key fob by the
 * lock's id, logbook rows under key 7, cache rows by device id, and GPS locks before and after
 * their sign-out removal.
 */
package de.talrolor.haveltec.ilockit.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.dao.CacheDao;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCache;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCacheForDeviceId;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllGPSLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllGPSLocksAfterSignOut;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllLogbookData;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateKeyFob;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The app's database through LockDatabase.getInstance, its DAOs and the database tasks. */
@RunWith(RobolectricTestRunner.class)
public class LockDatabaseTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void lockWithSettingsAndKeyFobIsStoredAndReadBack() {
        // As the setup does: the lock first, then settings and key fob under the id it was given.
        Lock stored = AppFixture.store(app, lock("C0:FF:EE:00:00:01", false));
        // The id the database gave the lock, under which the settings and key fob are written so
        // they load together with it later.
        int id = stored.getId();
        Settings settings = Settings.initWithDefaults();
        settings.setId(id);
        KeyFob keyFob = KeyFob.initWithDefaults();
        keyFob.setId(id);
        keyFob.setKeyFobSetUp(true);
        // Each write is awaited until FINISHED before the next one starts, so the second writes
        // below meet rows that already exist.
        finish(new DbAddOrUpdateSettings().execute(settings));
        finish(new DbAddOrUpdateKeyFob().execute(keyFob));

        // Later changes of the same objects reach the rows the first writes made.
        settings.getSoundSettings().setSoundmode(5);
        keyFob.getKeyFobSettings().setKeyFobAutomode(true);
        finish(new DbAddOrUpdateSettings().execute(settings));
        // The key fob's second write goes through DbUpdateKeyFob, not DbAddOrUpdateKeyFob, and the
        // assertions need it to reach the row the first write made.
        finish(new DbUpdateKeyFob().execute(keyFob));

        AtomicReference<Object[]> loaded = new AtomicReference<>();
        // The listener gets the lock, settings and key fob in one call, and the AtomicReference
        // holds them until the wait sees them.
        new DbGetAllForALock((lock, s, k) -> loaded.set(new Object[]{lock, s, k})).execute();
        app.waitUntil("the lock loaded", () -> loaded.get() != null);
        assertEquals(id, ((Lock) loaded.get()[0]).getId());
        // The value "1,2,3" comes from the lock() helper.
        assertEquals("1,2,3", ((Lock) loaded.get()[0]).getPersCode());
        assertEquals(5, ((Settings) loaded.get()[1]).getSoundSettings().getSoundmode());
        assertTrue(((KeyFob) loaded.get()[2]).isKeyFobSetUp());
        assertTrue(((KeyFob) loaded.get()[2]).getKeyFobSettings().isKeyFobAutomode());
    }

    @Test
    public void logbookEntriesReachTheLiveDataUntilCleared() {
        LockDatabase database = LockDatabase.getInstance(StartApplication.getAppContext());
        // The empty observeForever calls below keep both LiveData active, which they need to load
        // and refresh their values.
        LiveData<List<Lock.Lockstate>> lockstates = database.lockstateDao().observeLockstateData(7);
        LiveData<List<Lock.Alarm>> alarms = database.alarmDao().observeAlarmData(7);
        lockstates.observeForever(list -> { });
        alarms.observeForever(list -> { });

        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // The second lockstate is filed under 8, so exactly one entry proves that the query
        // filters by 7.
        new DbAddLockstate().execute(new Lock.Lockstate(7, 1, now), new Lock.Lockstate(8, 0, now));
        new DbAddAlarm().execute(new Lock.Alarm(7, now));
        // size() returns -1 before the first value arrives, so the wait cannot pass on a LiveData
        // that has not loaded.
        app.waitUntil("the entries observed", () -> size(lockstates) == 1 && size(alarms) == 1);
        assertEquals(1, lockstates.getValue().get(0).getState());

        // Clearing key 7 has to empty both lists, the lockstates and the alarms alike.
        new DbRemoveAllLogbookData().execute(7);
        app.waitUntil("the logbook cleared", () -> size(lockstates) == 0 && size(alarms) == 0);
    }

    @Test
    public void cachedPositionsAreReadByDeviceAndDeleted() {
        AppFixture.query(db -> {
            CacheDao cacheDao = db.cacheDao();
            cacheDao.insert(new Cache(0, "1001", 52.5, 13.1, "2024-01-01T10:00:00.000+0000"));
            cacheDao.insert(new Cache(0, "1001", 52.6, 13.2, "2024-01-01T10:05:00.000+0000"));
            return cacheDao.insert(new Cache(0, "2002", 48.1, 11.5, "2024-01-01T10:05:00.000+0000"));
        });

        // This removes the single row of device 2002 and leaves the two rows of device 1001.
        finish(new DbDeleteCacheForDeviceId().execute("2002"));
        List<Cache> left = AppFixture.query(db -> db.cacheDao().getCache());
        assertEquals(2, left.size());
        // Every row left belongs to device 1001.
        assertEquals(left.size(), AppFixture.query(db -> db.cacheDao().getCacheByDeviceId("1001")).size());

        // This deletes the first row getCache returned; the assertion expects that to be the 52.5
        // row, so the 52.6 row remains.
        finish(new DbDeleteCache().execute(left.subList(0, 1)));
        assertEquals(52.6, AppFixture.query(db -> db.cacheDao().getCache()).get(0).getLatitude(), 0);
    }

    @Test
    public void gpsLocksAreListedAndRemovedAfterSignOut() {
        AtomicReference<List<Lock>> stored = new AtomicReference<>();
        // Results arrive through onCompleted only, and onCanceled is empty, so a cancel would
        // leave the reference null and the wait would never see it set.
        new DbAddLocks(new DbAddLocks.DatabaseListener() {
            @Override
            public void onCompleted(List<Lock> locks) {
                stored.set(locks);
            }

            @Override
            public void onCanceled() {
            }
        }).execute(Arrays.asList(lock("C0:FF:EE:00:00:05", true), lock("C0:FF:EE:00:00:01", false)));
        app.waitUntil("the locks stored", () -> stored.get() != null);
        assertEquals(2, stored.get().size());

        AtomicReference<List<Lock>> gpsLocks = new AtomicReference<>();
        new DbGetAllGPSLocks(gpsLocks::set).execute();
        app.waitUntil("the GPS locks", () -> gpsLocks.get() != null);
        // Only the lock built with gps true is listed.
        assertEquals(1, gpsLocks.get().size());
        assertEquals("C0:FF:EE:00:00:05", gpsLocks.get().get(0).getMacAddress());

        AtomicReference<List<Lock>> left = new AtomicReference<>();
        // The removal's callback starts DbGetAllLocks, so the list is read only after the GPS rows
        // are gone.
        new DbRemoveAllGPSLocksAfterSignOut(() -> new DbGetAllLocks(new DbGetAllLocks.DatabaseListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onGetLockList(List<Lock> locks) {
                left.set(locks);
            }
        }).execute()).execute();
        app.waitUntil("the locks left", () -> left.get() != null);
        assertEquals(1, left.get().size());
        assertEquals("C0:FF:EE:00:00:01", left.get().get(0).getMacAddress());
    }

    /**
     * Both gps arguments take the flag, and the name adds the MAC from index 15 onward, so
     * C0:FF:EE:00:00:01 gives "LOCK-01".
     */
    private static Lock lock(String mac, boolean gps) {
        return new Lock(mac, "LOCK_ID", "LOCK-" + mac.substring(15), "1,2,3", "NULL", 80, 1, 0.0, 0.0, 24, 3,
                false, false, false, true, true, gps, gps, "NULL", "NULL", "NULL", "NULL");
    }

    private void finish(AsyncTask<?, ?, ?> task) {
        // This waits on the task's own status, for tasks that take no listener, and the task's
        // class name labels the wait.
        app.waitUntil(task.getClass().getSimpleName(), () -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static int size(LiveData<? extends List<?>> data) {
        // A LiveData without a value gives -1, which keeps it apart from an empty list's 0.
        return data.getValue() == null ? -1 : data.getValue().size();
    }
}

/*
 * Holds one Room database per process, built lazily on the first getInstance call and shared by
 * every caller. It exposes seven DAO accessors for the seven entity tables listed in @Database.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.dao.AlarmDao;
import de.talrolor.haveltec.ilockit.storage.dao.CacheDao;
import de.talrolor.haveltec.ilockit.storage.dao.KeyFobDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockGPSDao;
import de.talrolor.haveltec.ilockit.storage.dao.LockstateDao;
import de.talrolor.haveltec.ilockit.storage.dao.SettingsDao;

/**
 * The app's Room database. Room finds the hand-kept LockDatabase_Impl by its name. Queries are not
 * allowed on the main thread, so all access goes through the database tasks or a worker thread.
 */
@Database(entities = {Lock.class, Settings.class, KeyFob.class, Lock.Lockstate.class, Lock.LockGPSData.class,
        Lock.Alarm.class, Cache.class}, version = 1, exportSchema = false)
public abstract class LockDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "lock_database";

    // volatile lets threads on the unlocked fast path see the fully built instance that was
    // written inside the synchronized block.
    private static volatile LockDatabase instance;

    public static LockDatabase getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the database exists, and the
        // inner check stops two threads that both saw null from building two databases.
        if (instance == null) {
            synchronized (LockDatabase.class) {
                if (instance == null) {
                    // The application context is stored instead of the caller's, so an activity
                    // passed in is not held for the life of the singleton. Later calls ignore
                    // their context.
                    instance = Room.databaseBuilder(context.getApplicationContext(), LockDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract LockDao lockDao();

    public abstract SettingsDao settingsDao();

    public abstract KeyFobDao keyFobDao();

    public abstract LockstateDao lockstateDao();

    public abstract LockGPSDao lockGPSDao();

    public abstract AlarmDao alarmDao();

    public abstract CacheDao cacheDao();
}

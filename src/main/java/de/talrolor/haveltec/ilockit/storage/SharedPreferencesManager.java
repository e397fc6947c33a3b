/*
 * Keeps one private SharedPreferences file as a process-wide singleton, which callers reach
 * through getInstance once initializeInstance has run. The typed save methods write with apply.
 * syncSave and both clear methods use commit, so the caller can learn whether the write reached
 * storage. GPS coordinates are stored as the raw bits of each double in long entries. Both clear
 * methods remove a fixed set of app-state keys and, on request, the keys built from the current
 * lock's name; clear then reports through a Listener, while asyncClear rewrites the welcome-intro
 * and version entries and refreshes the screen given to setActivity.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;

public class SharedPreferencesManager {

    private static final String LOG_TAG = SharedPreferencesManager.class.getName();


    //Local Storage Keys
    public static final String MAC_ADRESS_LS = "MAC_ADRESS";
    public static final String GPS_LONG_LS = "GPS_LONG";
    public static final String GPS_LAT_LS = "GPS_LAT";
    public static final String FIRST_START_LS = "FIST_START";
    public static final String AUTOMATIC_RECONNECT_LS = "AUTOMATIC_RECONNECT";
    public static final String IS_IN_RECONNECT_MODE_LS = "IS_IN_RECONNECT_MODE";
    public static final String DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS = "DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT";
    public static final String LAST_UPDATE_CHECK_LS = "LAST_UPDATE_CHECK";
    public static final String LAST_RATING_CHECK_LS = "LAST_RATING_CHECK";
    public static final String LOCKSTATE_COUNTER_LS = "LOCKSTATE_COUNTER";
    public static final String HAS_RATED_LS = "HAS_RATED";
    /**
     * Suffix appended to a lock's name to form a per-lock key, e.g. a lock named Lock1 gives
     * Lock1_DEVICE_LINKED; the clear methods remove it for the current lock.
     */
    public static final String DEVICE_LINKED = "_DEVICE_LINKED";
    public static final String BATTERY_OPTIMIZATION_LS = "BATTERY_OPTIMIZATION";
    public static final String STEP_SENSOR_IS_NOT_AVAILABLE_LS = "STEP_SENSOR_IS_NOT_AVAILABLE";
    public static final String IS_LABELS_SYNCHRONIZED = "IS_LABEL_MIGRATION_DONE";
    public static final String LOG_ON_OFF_LS = "LOG_ON_OFF";
    public static final String LAST_SELECTED_DEVICE_SP = "LAST_SELECTED_DEVICE";

    /**
     * Also a per-lock suffix, giving keys such as Lock1_DEVICE_FETCHED_FROM_SERVER.
     */
    public static final String DEVICE_FETCHED_FROM_SERVER = "_DEVICE_FETCHED_FROM_SERVER";
    public static final String APP_VERSION_LS = "APP_VERSION";
    public static final String SHOW_WELCOME_INTRO_LS = "SHOW_WELCOME_INTRO";

    public static final String TOKEN_SP = "TOKEN";
    public static final String COOKIE_SP = "COOKIE";
    /**
     * Used in this class as a prefix, joined to the lock name with an underscore, e.g. IV_Lock1.
     */
    public static final String IV_SP = "IV";

    public static final String FIREBASE_TOKEN_SP = "FIREBASE_TOKEN";
    public static final String DEBUG_MODE_SP = "DEBUG_MODE";
    public static final String DEV_USER_SP = "DEV_USER";

    public static final String CLOSE_COUNTER_SP = "CLOSE_COUNTER";
    public static final String IS_BACKGROUND_SCAN_RUNNING_SP = "IS_BACKGROUND_SCAN_RUNNING";
    public static final String NEVER_SHOW_AGAIN_NOT_FOUND_DIALOG_SP = "NEVER_SHOW_AGAIN_NOT_FOUND_DIALOG";
    public static final String IS_BACKGROUND_CONNECT_RUNNING_SP = "IS_BACKGROUND_CONNECT_RUNNING";
    public static final String IS_FIRMWARE_UPDATE_RUNNING_SP = "IS_FIRMWARE_UPDATE_FINISCHED";


    //Single Ton setup
    //singleton bedarf keinem context wenn SharedPreference aufgerufen wird
    private static SharedPreferencesManager instance = null;

    /**
     * Only the first call creates the instance; later calls ignore their context and keep the
     * store opened with the first one. Synchronized so two threads racing at startup cannot build
     * two instances.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
    }

    /**
     * Throws IllegalStateException until initializeInstance has run, so every caller depends on
     * startup code calling that first.
     */
    public static synchronized SharedPreferencesManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SharedPreferencesManager.class.getSimpleName() +
                    "is not initialized, call initializeInstance(context)");
        }

        return instance;
    }

    //Constructor
    //Erstellt eigenen SharedPreferences speicher auf handy
    private SharedPreferencesManager(Context context) {
        // Every value of this manager lives in one app-private preferences file, named by the
        // MAC_ADRESS_LS string.
        store = context.getSharedPreferences(MAC_ADRESS_LS, Context.MODE_PRIVATE);
        this.context = context;
    }

    //Attribute
    private SharedPreferences store;
    private Context context;
    /**
     * Screen refreshed by asyncClear after a successful clear; while it is null, no refresh
     * happens.
     */
    private Activity activity;

    //Interface
    public interface Listener {
        /**
         * Called by clear only when the synchronous removal commit succeeded.
         */
        public void onClear();
    }

    //speichern

    public void save(String key, int value) {
        Log.d(LOG_TAG, "save: " + key + " value: " + value);
        SharedPreferences.Editor editorStore = store.edit();
        editorStore.putInt(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a later
        // load in this process already sees the value, but a failed disk write is not reported.
        editorStore.apply();
    }

    public void save(String key, boolean value) {
        Log.d(LOG_TAG, "save: " + key + " value: " + value);
        SharedPreferences.Editor editorStore = store.edit();
        editorStore.putBoolean(key, value);
        editorStore.apply();
    }

    public void save(String key, long value) {
        Log.d(LOG_TAG, "save: " + key + " value: " + value);
        SharedPreferences.Editor editorStore = store.edit();
        editorStore.putLong(key, value);
        editorStore.apply();
    }

    public void save(String key, String value) {
        // String values may hold tokens or cookies, so only the key is logged
        Log.d(LOG_TAG, "save: " + key);
        SharedPreferences.Editor editorStore = store.edit();
        editorStore.putString(key, value);
        editorStore.apply();
    }

    public void saveGPS(double lat, double lon) {
        Log.d(LOG_TAG, "saveGPS: ");

        SharedPreferences.Editor editorStore = store.edit();
        // SharedPreferences has no double type, so the exact bit pattern of each double is kept in
        // a long, losing no precision.
        editorStore.putLong(GPS_LONG_LS, Double.doubleToLongBits(lon));
        editorStore.putLong(GPS_LAT_LS, Double.doubleToLongBits(lat));
        editorStore.apply();
    }

    public boolean syncSave(String key, String value) {
        Log.d(LOG_TAG, "save: " + key);
        SharedPreferences.Editor editorStore = store.edit();
        editorStore.putString(key, value);
        // commit writes on the calling thread and returns false if the write failed, so callers
        // can act on the outcome, unlike save.
        return editorStore.commit();
    }


    //laden
    public boolean load(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    public int load(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public long load(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public String load(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public double loadGPSLat() {
        // With nothing saved, the default 0 decodes to 0.0, so a missing value reads as 0.0
        // instead of failing.
        return Double.longBitsToDouble(store.getLong(GPS_LAT_LS, 0));
    }

    public double loadGPSLong() {
        return Double.longBitsToDouble(store.getLong(GPS_LONG_LS, 0));
    }

    public LatLng loadGPS() {
        // Uses the same decoding as the two single loads; with no saved position the result is
        // LatLng(0.0, 0.0).
        return new LatLng(Double.longBitsToDouble(store.getLong(GPS_LAT_LS, 0)), Double.longBitsToDouble(store.getLong(GPS_LONG_LS, 0)));
    }

    //löschen

    public void remove(String key) {
        store.edit().remove(key).apply();
    }

    public void clear(Listener listener, boolean deleteIV) {
        // Keys not listed here, such as TOKEN_SP, COOKIE_SP and FIREBASE_TOKEN_SP, survive the
        // clear. The synchronous commit gates the rest: if it returns false, no per-lock key is
        // removed and the listener is not called.
        if (store.edit()
                .remove(MAC_ADRESS_LS)
                .remove(GPS_LONG_LS)
                .remove(GPS_LAT_LS)
                .remove(FIRST_START_LS)
                .remove(SHOW_WELCOME_INTRO_LS)
                .remove(IS_IN_RECONNECT_MODE_LS)
                .remove(DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS)
                .remove(STEP_SENSOR_IS_NOT_AVAILABLE_LS)
                .remove(LAST_UPDATE_CHECK_LS)
                .remove(LAST_RATING_CHECK_LS)
                .remove(LOCKSTATE_COUNTER_LS)
                .remove(IS_FIRMWARE_UPDATE_RUNNING_SP)
                .remove(LAST_SELECTED_DEVICE_SP)
                .remove(IS_LABELS_SYNCHRONIZED)
                .commit()) {
            // Per-lock keys come from StartApplication.getLock(); for a lock named Lock1 this
            // removes IV_Lock1, Lock1, Lock1_DEVICE_FETCHED_FROM_SERVER and Lock1_DEVICE_LINKED.
            if (deleteIV) {
                store.edit()
                        .remove(IV_SP + "_" + StartApplication.getLock().getName())
                        .remove(StartApplication.getLock().getName())
                        .remove(StartApplication.getLock().getName() + DEVICE_FETCHED_FROM_SERVER)
                        .remove(StartApplication.getLock().getName() + DEVICE_LINKED)
                        .apply();
            }
            listener.onClear();
            Log.d(LOG_TAG, "CLEAR");
        }
    }

    public void asyncClear(boolean deleteIV) {
        // Removes the same keys as clear except SHOW_WELCOME_INTRO_LS, which is set to false
        // below, so the welcome intro stays off after this reset.
        if (store.edit()
                .remove(MAC_ADRESS_LS)
                .remove(GPS_LONG_LS)
                .remove(GPS_LAT_LS)
                .remove(FIRST_START_LS)
                .remove(IS_IN_RECONNECT_MODE_LS)
                .remove(DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT_LS)
                .remove(STEP_SENSOR_IS_NOT_AVAILABLE_LS)
                .remove(LAST_UPDATE_CHECK_LS)
                .remove(LAST_RATING_CHECK_LS)
                .remove(LOCKSTATE_COUNTER_LS)
                .remove(IS_FIRMWARE_UPDATE_RUNNING_SP)
                .remove(LAST_SELECTED_DEVICE_SP)
                .remove(IS_LABELS_SYNCHRONIZED)
                .commit()) {
            save(SHOW_WELCOME_INTRO_LS, false);
            save(APP_VERSION_LS, StartApplication.getAppVersion());
            if (deleteIV) {
                store.edit()
                        .remove(IV_SP + "_" + StartApplication.getLock().getName())
                        .remove(StartApplication.getLock().getName())
                        .remove(StartApplication.getLock().getName() + DEVICE_FETCHED_FROM_SERVER)
                        .remove(StartApplication.getLock().getName() + DEVICE_LINKED)
                        .apply();
            }

            // Only these two screen types are refreshed; any other activity, or none, leaves the
            // UI as it is.
            if (activity instanceof HomeActivity) {
                ((HomeActivity) this.activity).setUpLayout();
            } else if (activity instanceof SettingsMenuActivity) {
                ((SettingsMenuActivity) this.activity).setUpLayout();
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}

/*
 * Application object that, on creation, installs a crash handler, initialises date-time support
 * and preferences, resets the shared models to defaults, starts the Bluetooth LE service and
 * restores the saved user and cookie. Most state lives in static fields behind static getters and
 * setters, so other code reads the current lock, key fob, settings, device, user and cookie
 * without an instance. These fields hold their defaults only after onCreate has run. The class
 * observes the process lifecycle and passes start and stop events on to registered lifecycle
 * listeners. It also keeps one service-model listener slot. An uncaught exception on any thread
 * ends in a log-sending activity started from the main thread, followed by process exit.
 */
package de.talrolor.haveltec.ilockit.common.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.idevicesinc.sweetblue.BleDevice;
import com.jakewharton.threetenabp.AndroidThreeTen;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.dependencyinjection.CompositionRoot;
import de.talrolor.haveltec.ilockit.network.UseCaseNicknameMigration;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StartApplication extends Application implements LifecycleObserver{

    private static final String LOG_TAG = "StartApplication";
    /**
     * Set in onCreate, so getAppContext returns null before that.
     */
    private static Context context;
    private static Lock lock;
    private static KeyFob keyFob;
    private static Settings settings;
    private static BleDevice bleDevice;
    private static String cookie;
    private static String appVersion;
    /**
     * Starts false; isLoadDataModelWasSuccess below is also false until set, as an unset static
     * boolean.
     */
    private static boolean isLoadDataModelTried = false;
    private static boolean isLoadDataModelWasSuccess;
    private CompositionRoot compositionRoot;

    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Single slot: registering a second listener replaces the first.
     */
    private static ServiceLoadedModelListener serviceLoadedModelListener;
    private static User user;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "STARTING APP!");
        // Installed first, so an exception later in onCreate already reaches
        // handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

        compositionRoot = new CompositionRoot();

        context = getApplicationContext();
        // The ThreeTen backport needs a context before any of its time-zone work, so this comes
        // after the context is stored.
        AndroidThreeTen.init(context);

        // Subscribes this object to the process-wide ON_START and ON_STOP events that drive
        // onAppForegrounded and onAppBackgrounded.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // initializeInstance must come before getInstance, and getVersionName also fills the
        // static appVersion as a side effect.
        SharedPreferencesManager.initializeInstance(getApplicationContext());
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.save("APP_VERSION", getVersionName());
        // Same defaults as initDefault, plus a default user and a lock battery level marked
        // unknown.
        setSettings(Settings.initWithDefaults());
        setKeyFob(KeyFob.initWithDefaults());
        setLock(Lock.initWithDefaults());
        setUser(User.initWithDefaults());
        lock.setBatteryLevel(Lock.UNKNOWN_BATTERY_LEVEL);


        // The service starts before the stored user and cookie are loaded below.
        startLEService();

        //loading user data from local storage
        if (sharedPreferencesManager.load("USER_ID", 0l) != 0) {
            // A stored user id of 0 counts as no saved user, so the default user stays; an id such
            // as 42 rebuilds a User with the stored mail and developer flag.
            setUser(new User(sharedPreferencesManager.load("USER_ID", 0l),
                    sharedPreferencesManager.load("USER_MAIL", null),
                    sharedPreferencesManager.load("DEV_USER", false)));
        }

        //loading cookie from local storage
        final String cookieTmp = sharedPreferencesManager.load("COOKIE", null);
        // A stored cookie means an earlier login, and the nickname migration runs on each start
        // while IS_LABEL_MIGRATION_DONE is still false.
        if (cookieTmp != null) {
            setCookie(cookieTmp);

            if (!sharedPreferencesManager.load("IS_LABEL_MIGRATION_DONE", false)) {
                Log.d(LOG_TAG, "onCreate: label migration did not occurred yet!");
                UseCaseNicknameMigration useCaseNicknameMigration = new UseCaseNicknameMigration();
                useCaseNicknameMigration.migrateNicknames();
            }
        } else {
            // With no cookie the done flag is set to true, so no migration runs on later starts.
            sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", true);
        }

        // These three permission checks are only logged; nothing here acts on the results.
        boolean accessBackgroundLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Log.i(LOG_TAG, "onCreate: ACCESS_BACKGROUND_LOCATION permission granted=" + accessBackgroundLocationGranted);

        boolean accessCoarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Log.i(LOG_TAG, "onCreate: ACCESS_COARSE_LOCATION permission granted=" + accessCoarseLocationGranted);

        boolean accessFineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Log.i(LOG_TAG, "onCreate: ACCESS_FINE_LOCATION permission granted=" + accessFineLocationGranted);
    }

    /**
     * On newer Android versions startService can throw IllegalStateException when the app may not
     * start services from the background. It is caught and printed so onCreate continues.
     */
    private void startLEService() {
        try {
            startService(new Intent(getAppContext(), LEService.class));
        } catch ( IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when called on the thread that owns the main looper.
     */
    private boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    /**
     * Prints the trace, then runs invokeLogActivity on the main thread. When the crash came from
     * another thread, the call is posted to the main looper instead of run directly.
     */
    private void handleUncaughtException(Thread thread, final Throwable exception) {
        Log.d(LOG_TAG, "handleUncaughtException: ");
        exception.printStackTrace();

        if(isUIThread()) {
            invokeLogActivity();
        }
        else { //handle non UI thread throw uncaught exception
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invokeLogActivity();
                }
            });
        }
    }

    /**
     * Starts whatever activity handles the SEND_LOG action in a new task, then exits with status
     * 1.
     */
    private void invokeLogActivity() {
        Intent intent = new Intent();
        intent.setAction("de.talrolor.haveltec.SEND_LOG");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from Application
        startActivity(intent);

        System.exit(1); // kill off the crashed app
    }

    /**
     * Reads versionName from the package manager and caches it in the static appVersion for
     * getAppVersion.
     */
    private String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = packageInfo.versionName;
        return packageInfo.versionName;
    }


    /**
     * Resets settings, key fob and lock to defaults and clears the device; user, cookie and
     * listeners are kept.
     */
    public static void initDefault() {
        setSettings(Settings.initWithDefaults());
        setKeyFob(KeyFob.initWithDefaults());
        setLock(Lock.initWithDefaults());
        setDevice(null);
    }



    public static void registerListener(ServiceLoadedModelListener listener) {
        serviceLoadedModelListener = listener;
    }

    /**
     * Clears the slot without comparing the argument, so any call removes whatever listener is
     * held.
     */
    public static void unregisterListener(ServiceLoadedModelListener listener ) {
        serviceLoadedModelListener = null;
    }

    public static Context getAppContext() {
        return StartApplication.context;
    }

    public static Lock getLock() {
        return lock;
    }

    public static void setLock(Lock lock) {
        StartApplication.lock = lock;
    }

    public static KeyFob getKeyFob() {
        return keyFob;
    }

    public static void setKeyFob( KeyFob keyFob ) {
        StartApplication.keyFob = keyFob;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static void setSettings( Settings settings ) {
        StartApplication.settings = settings;
    }

    public static BleDevice getDevice() {
        return bleDevice;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * Logs every device change, including the reset to null in initDefault.
     */
    public static void setDevice(BleDevice device) {
        Log.d(LOG_TAG, "setDevice: " + device);
        StartApplication.bleDevice = device;
    }

    public static String getCookie() {
        return cookie;
    }

    public static void setCookie(String cookie) {
        StartApplication.cookie = cookie;
    }

    public static User getCurrentUser() {
        return user;
    }

    public static void setUser(User user) {
        StartApplication.user = user;
    }

    public static void setIsLoadDataModelTried(boolean isLoadDataModelTried) {
        StartApplication.isLoadDataModelTried = isLoadDataModelTried;
    }

    public static boolean isLoadDataModelTriedOnStart() {
        return isLoadDataModelTried;
    }

    public static boolean isLoadDataModelWasSuccess() {
        return isLoadDataModelWasSuccess;
    }

    public static void setIsLoadDataModelWasSuccess(boolean isLoadDataModelWasSuccess) {
        StartApplication.isLoadDataModelWasSuccess = isLoadDataModelWasSuccess;
    }

    public static ServiceLoadedModelListener getServiceLoadedModelListener() {
        return serviceLoadedModelListener;
    }

    /**
     * Read through getServiceLoadedModelListener, which returns null until a listener is
     * registered.
     */
    public interface ServiceLoadedModelListener {
        void onModelLoadedCompleted(final boolean isSuccess);
    }

    /**
     * Implemented by objects added through the instance registerListener and called from the
     * process lifecycle callbacks below.
     */
    public interface LifecycleListener {
        void onAppBackgrounded();

        void onAppForegrounded();
    }

    /**
     * firstInstallTime in milliseconds since the epoch, or 0 when the package lookup fails; needs
     * the context set in onCreate.
     */
    public static long getInstallDate() {
        try {
            PackageInfo packageInfo = getAppContext().getPackageManager()
                    .getPackageInfo(getAppContext().getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    //lifecycle method
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(LOG_TAG, "LOW MEMORY");

    }

    //lifecycle method
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(LOG_TAG, "onTrimMemory:");

        // Every trim level, whatever its value, records in preferences that background scanning is
        // not running.
        sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
    }

    @Override
    public void onTerminate() {

        super.onTerminate();

        Log.d(LOG_TAG, "onTerminate: ");

    }


    /**
     * ProcessLifecycleOwner sends ON_STOP once the last activity of the app stops, so this marks
     * the whole app going to the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        for( LifecycleListener listener : new ArrayList<>(lifecycleListeners) ) {
            listener.onAppBackgrounded();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        for( LifecycleListener listener : new ArrayList<>(lifecycleListeners) ) {
            listener.onAppForegrounded();
        }
    }

    /**
     * Per-instance HashSet: no duplicates and no call order. The callbacks go over a copy, so a
     * listener may register or unregister from inside one.
     */
    private Set<LifecycleListener> lifecycleListeners = new HashSet<>();

    /**
     * Adding a listener that is already present has no effect. Unlike the static service listener,
     * this needs the StartApplication instance.
     */
    public void registerListener( LifecycleListener listener ) {
        lifecycleListeners.add( listener );
    }

    public void unregisterListener( LifecycleListener listener ) {
        lifecycleListeners.remove( listener );
    }

    /**
     * Created in onCreate, so this is null before then.
     */
    public CompositionRoot getCompositionRoot() {
        return compositionRoot;
    }
}

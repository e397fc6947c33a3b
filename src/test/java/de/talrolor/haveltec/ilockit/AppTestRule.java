package de.talrolor.haveltec.ilockit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.RoomDatabase;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.idevicesinc.sweetblue.StandInRadio;

import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * The host side of the app's tests: plays the parts of Android that Robolectric leaves out (the
 * manifest's startup provider, running the services the app starts), starts the stand-in server on
 * demand and points the app at it, and drops the app's and the stand-ins' process-wide singletons
 * after each test, as a new process would.
 */
public class AppTestRule extends ExternalResource {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Request<?>> requests = ConcurrentHashMap.newKeySet();
    private StandInServer server;

    @Override
    protected void before() {
        // The app's crash handler ends the process; a test should fail instead.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Application app = RuntimeEnvironment.getApplication();
        // Application.getProcessName() is null under Robolectric: WorkManager would take this for
        // a secondary process and leave all work enqueued.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        Robolectric.setupContentProvider(InitializationProvider.class, "de.talrolor.haveltec.ilockit.androidx-startup");
    }

    @Override
    protected void after() {
        // The app's database tasks still queued end first: run later, they would open the
        // database again for the next test.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        try {
            tasksDone.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
                // already stopped by the app
            }
        }
        // The process lifecycle outlives the test: once the test's activities stopped, it goes to
        // the background (Android does so 700 ms later), so the next test starts there.
        try {
            Field pause = ProcessLifecycleOwner.class.getDeclaredField("mDelayedPauseRunnable");
            pause.setAccessible(true);
            ((Runnable) pause.get(ProcessLifecycleOwner.get())).run();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        StandInRadio.reset();
        if (server != null) {
            server.stop();
            System.clearProperty("backend.url");
        }
        RoomDatabase database = (RoomDatabase) getStatic("de.talrolor.haveltec.ilockit.storage.LockDatabase", "instance");
        if (database != null) {
            database.close();
        }
        for (String[] singleton : new String[][]{
                {"de.talrolor.haveltec.ilockit.storage.LockDatabase", "instance"},
                {"de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager", "instance"},
                {"de.talrolor.haveltec.ilockit.network.VolleyRequestQueue", "instance"},
                {"de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl", "instance"},
                {"de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl", "instance"},
                {"de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl", "instance"},
                {"de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState", "instance"},
                {"de.talrolor.haveltec.ilockit.firebase.MessagingService", "gpsSubscriptionUpdateListener"},
                {"de.talrolor.haveltec.ilockit.common.application.StartApplication", "serviceLoadedModelListener"},
                {"de.talrolor.haveltec.ilockit.common.application.StartApplication", "bleDevice"},
                {"de.talrolor.haveltec.ilockit.common.application.StartApplication", "cookie"},
                {"com.google.firebase.messaging.FirebaseMessaging", "instance"},
                {"com.google.firebase.iid.FirebaseInstanceId", "instance"}}) {
            setStatic(singleton[0], singleton[1], null);
        }
        setStatic("de.talrolor.haveltec.ilockit.common.application.StartApplication", "isLoadDataModelTried", false);
        WorkManagerImpl.setDelegate(null);
    }

    /** The stand-in server, started on first use; the app's requests go to it from then on. */
    public StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            System.setProperty("backend.url", server.getBaseUrl());
            VolleyRequestQueue.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requests.add(request);
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requests.remove(request);
                }
            });
        }
        return server;
    }

    /** Whether every request the app has sent the stand-in server has had its answer handled. */
    public boolean requestsAnswered() {
        return requests.isEmpty();
    }

    /**
     * Runs what is due on the main looper, and destroys each service the app has stopped and
     * creates and starts each service it has asked for since, as Android would (the app stops a
     * service before it starts it anew).
     */
    public void idle() {
        Application app = RuntimeEnvironment.getApplication();
        boolean again = true;
        while (again) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            again = intent != null;
            if (again) {
                startService(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(serviceClass, intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Idles the app and lets its background threads run until the condition holds, the app's clock
     * going on with real time; fails after 30 seconds, which is generous even on slow machines.
     */
    public void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 30_000);
    }

    public void waitUntil(String what, BooleanSupplier condition, long millis) {
        run(condition, millis, 0);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * As waitUntil, for what the app waits out its own timers for (a scan takes seconds): its clock
     * runs ahead, up to twenty times as fast as real time.
     */
    public void waitOnTimers(String what, BooleanSupplier condition) {
        run(condition, 30_000, 190);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Idles the app for this long of real time, for what should not happen. */
    public void idleFor(long millis) {
        run(() -> false, millis, 0);
    }

    private void run(BooleanSupplier condition, long millis, long clockAhead) {
        long last = System.currentTimeMillis();
        long deadline = last + millis;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(10);
            // The app's clock catches up with real time (idling takes time too), and runs ahead by
            // as much as asked.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last + clockAhead));
            last = now;
            idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object getStatic(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

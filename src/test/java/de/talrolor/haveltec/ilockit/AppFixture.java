package de.talrolor.haveltec.ilockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import standin.lock.StandInLock;
import standin.server.StandInServer;

/**
 * The app-level steps many tests repeat: signing the stand-in server's user in, storing a lock as
 * its setup leaves it and connecting it through Home, opening a settings screen, reading the
 * database, and tapping screens and dialogs.
 */
public final class AppFixture {

    /** The stand-in server's user (its seed). */
    public static final String MAIL = "rider@example.org";
    public static final String PASSWORD = "ride-2-work";

    private AppFixture() {}

    /** Signs the seed user in through UseCaseAccount and keeps the token, as the sign-in screen does. */
    public static StandInServer signIn(AppTestRule app) {
        StandInServer server = app.server();
        AtomicReference<String> answer = new AtomicReference<>();
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String signInMessage) {
                answer.set(signInMessage);
            }

            @Override
            public void onSignOut(String signOutMessage) {
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase request, int errorTries) {
                throw new AssertionError(error);
            }
        });
        account.signIn(new User(MAIL, PASSWORD), "");
        app.waitUntil("signed in", () -> answer.get() != null);
        try {
            SharedPreferencesManager.getInstance().save("TOKEN", new JSONObject(answer.get()).getString("token"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /** Opens the sign-in screen (the Bluetooth permissions granted) and signs in with this password. */
    public static ActivityController<SignInSignUpActivity> signInScreen(AppTestRule app, String password) {
        app.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ActivityController<SignInSignUpActivity> screen = Robolectric.buildActivity(SignInSignUpActivity.class).setup();
        app.idle();
        ((TextView) screen.get().findViewById(R.id.fragment_sign_in_mail_et)).setText(MAIL);
        ((TextView) screen.get().findViewById(R.id.fragment_sign_in_password_et)).setText(password);
        screen.get().findViewById(R.id.fragment_sign_in_btn).performClick();
        return screen;
    }

    /** Signs the seed user in on the sign-in screen, which stores the account's GPS lock; returns the way to Home. */
    public static Intent signInOnScreen(AppTestRule app) {
        try (ActivityController<SignInSignUpActivity> screen = signInScreen(app, PASSWORD)) {
            app.waitUntil("signed in", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
            return shadowOf(screen.get()).getNextStartedActivity();
        }
    }

    /** The app's record of the stand-in lock, as its setup stores it. */
    public static Lock lockOf(StandInLock standIn, String lockId) {
        return new Lock(standIn.getMacAddress(), lockId, standIn.getName(), Utils.formatByteCode(standIn.personalCode),
                "NULL", standIn.batteryLevel, standIn.lockState, 0.0, 0.0, standIn.firmwareVersion, standIn.hardwareVersion,
                false, false, false, standIn.type == StandInLock.Type.PLUS || standIn.isNoBond(), true,
                standIn.isNoBond(), standIn.isGps(), null, null, "NULL", null);
    }

    /** Stores the lock as the current one, the intro seen; returns it with its database id. */
    public static Lock store(AppTestRule app, Lock lock) {
        AtomicReference<Lock> stored = new AtomicReference<>();
        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock added) {
                stored.set(added);
            }

            @Override
            public void onCancelled() {
                throw new AssertionError("lock not stored");
            }
        }).execute(lock);
        app.waitUntil("the lock stored", () -> stored.get() != null);
        SharedPreferencesManager.getInstance().save("SHOW_WELCOME_INTRO", false);
        SharedPreferencesManager.getInstance().save("FIST_START", false);
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", lock.getMacAddress());
        return stored.get();
    }

    /**
     * Stores the lock with default settings, as its setup leaves it, brings the stand-in in range and
     * starts Home, which connects to it; a no-bond lock the app has no key for pairs on the way (its
     * button is pressed first). Returns Home once the lock is connected and, if no-bond, authenticated.
     */
    public static ActivityController<HomeActivity> openHome(AppTestRule app, StandInLock standIn, Lock lock) {
        Settings settings = Settings.initWithDefaults();
        settings.setId(store(app, lock).getId());
        new DbAddOrUpdateSettings().execute(settings);
        standIn.setInRange(true);
        if (standIn.isNoBond() && lock.getLongTermKey() == null) {
            standIn.pressButton();
        }
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        app.waitUntil("the lock connected", () -> StartApplication.getDevice() != null
                && StartApplication.getDevice().is(BleDeviceState.CONNECTED)
                && (!standIn.isNoBond() || NoBondManagerImpl.getInstance().isAuthenticated()));
        return home;
    }

    /** As openHome, Home closed again; returns the app's lock. */
    public static Lock connect(AppTestRule app, StandInLock standIn, Lock lock) {
        try (ActivityController<HomeActivity> home = openHome(app, standIn, lock)) {
            home.pause().stop();
        }
        return StartApplication.getLock();
    }

    public static Lock connect(AppTestRule app, StandInLock standIn, String lockId) {
        return connect(app, standIn, lockOf(standIn, lockId));
    }

    /** Opens the settings menu and taps one of its items; returns the screen it opened. */
    public static <T extends Activity> ActivityController<T> openSettings(AppTestRule app, int itemId, Class<T> screen) {
        try (ActivityController<SettingsMenuActivity> menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup()) {
            app.idle();
            menu.get().findViewById(itemId).performClick();
            Intent next = shadowOf(menu.get()).getNextStartedActivity();
            assertEquals(screen.getName(), next.getComponent().getClassName());
            ActivityController<T> opened = Robolectric.buildActivity(screen, next).setup();
            app.idle();
            return opened;
        }
    }

    /** The statuses the no-bond manager reports from now on. */
    public static List<NoBondStatus> noBondStatuses() {
        List<NoBondStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        NoBondManagerImpl.getInstance().registerListener(new NoBondManager.Listener() {
            @Override
            public void onNotifyStatus(NoBondStatus status) {
                statuses.add(status);
            }

            @Override
            public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {
            }

            @Override
            public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {
            }
        });
        return statuses;
    }

    /** The phone knows where it is (by GPS), and the app may ask. */
    public static void phoneAt(double latitude, double longitude) {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Runs a query of the app's database off the main thread, as Room wants. */
    public static <T> T query(Function<LockDatabase, T> query) {
        return CompletableFuture.supplyAsync(() -> query.apply(LockDatabase.getInstance(RuntimeEnvironment.getApplication()))).join();
    }

    /** The stored settings of the current lock. */
    public static Settings storedSettings() {
        int id = StartApplication.getLock().getId();
        return query(db -> db.settingsDao().getSettingsForForeignId(id));
    }

    /** Taps the view, which must be shown, and idles. */
    public static void click(AppTestRule app, Activity activity, int id) {
        assertTrue("shown: " + activity.getResources().getResourceEntryName(id), visible(activity, id));
        activity.findViewById(id).performClick();
        app.idle();
    }

    public static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The dialog fragment shown under this tag. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the positive button of an alert dialog. */
    public static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the lock of this name in the screen's drawer. */
    public static void tapLock(AppTestRule app, Activity activity, String name) {
        RecyclerView drawer = activity.findViewById(R.id.navigation_drawer_list_rv);
        app.waitUntil("the drawer filled", () -> drawer.getChildCount() > 0);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView lockName = drawer.getChildAt(i).findViewById(R.id.navigation_drawer_list_item_locks_name_tv);
            if (lockName != null && lockName.getText().toString().equals(name)) {
                drawer.getChildAt(i).findViewById(R.id.navigation_drawer_list_item_locks_name_view).performClick();
                return;
            }
        }
        fail("no lock " + name + " in the drawer");
    }

    /** Drags a slider to the position and lets go. */
    public static void slide(Activity screen, int seekBarId, int progress) {
        SeekBar seekBar = screen.findViewById(seekBarId);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }
}

package de.talrolor.haveltec.ilockit.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import standin.lock.StandInLock;

/**
 * Test fixture for the settings screens: a lock stored as the setup leaves it, connected through the
 * Home screen as the app connects it on start. A no-bond lock without a key pairs on this
 * connection (its button is pressed first); a GPS lock needs the signed-in user.
 */
public final class ConnectedLock {

    private ConnectedLock() {}

    /** Stores the stand-in lock, brings it in range and connects it; returns the app's lock. */
    public static Lock connect(AppTestRule app, StandInLock standIn, String lockId) {
        standIn.setInRange(true);
        if (standIn.isNoBond()) {
            standIn.pressButton();
        }
        Lock lock = new Lock(standIn.getMacAddress(), lockId, standIn.getName(), Utils.formatByteCode(standIn.personalCode),
                "NULL", standIn.batteryLevel, standIn.lockState, 0.0, 0.0, standIn.firmwareVersion, standIn.hardwareVersion,
                false, false, false, standIn.type == StandInLock.Type.PLUS || standIn.isNoBond(), true,
                standIn.isNoBond(), standIn.isGps(), null, null, "NULL", null);
        AtomicReference<Lock> stored = new AtomicReference<>();
        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock added) {
                Settings settings = Settings.initWithDefaults();
                settings.setId(added.getId());
                new DbAddOrUpdateSettings().execute(settings);
                stored.set(added);
            }

            @Override
            public void onCancelled() {
            }
        }).execute(lock);
        app.waitUntil("lock stored", () -> stored.get() != null);
        SharedPreferencesManager.getInstance().save("SHOW_WELCOME_INTRO", false);
        SharedPreferencesManager.getInstance().save("FIST_START", false);
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            app.waitUntil("lock connected", () -> StartApplication.getDevice() != null
                    && StartApplication.getDevice().is(BleDeviceState.CONNECTED)
                    && (!standIn.isNoBond() || NoBondManagerImpl.getInstance().isAuthenticated())
                    && (standIn.isNoBond() || StartApplication.getLock().getFirmwareVersion() > 0));
            home.pause().stop();
        }
        return StartApplication.getLock();
    }

    /** Signs the seed user in as the sign-in screen does (cookie and token kept). */
    public static void signIn(AppTestRule app) {
        app.server();
        AtomicReference<String> token = new AtomicReference<>();
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String response) {
                try {
                    token.set(new JSONObject(response).getString("token"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onSignOut(String message) {
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int tries) {
                throw new AssertionError(error);
            }
        });
        account.signIn(new User("rider@example.org", "ride-2-work"), "token");
        app.waitUntil("signed in", () -> token.get() != null);
        SharedPreferencesManager.getInstance().save("TOKEN", token.get());
    }

    /** Opens the settings menu and taps one of its items; returns the screen it opened. */
    public static <T extends Activity> ActivityController<T> open(AppTestRule app, int itemId, Class<T> screen) {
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

    /** The dialog fragment shown under this tag. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the positive button of an alert dialog. */
    public static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Drags a slider to the position and lets go. */
    public static void slide(Activity screen, int seekBarId, int progress) {
        SeekBar seekBar = screen.findViewById(seekBarId);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** The stored settings of the current lock. */
    public static Settings storedSettings() {
        int id = StartApplication.getLock().getId();
        return query(db -> db.settingsDao().getSettingsForForeignId(id));
    }

    /** Runs a query off the main thread, as Room wants. */
    public static <T> T query(Function<LockDatabase, T> query) {
        return CompletableFuture.supplyAsync(() -> query.apply(LockDatabase.getInstance(StartApplication.getAppContext()))).join();
    }

    public static byte[] authId() {
        return Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT);
    }
}

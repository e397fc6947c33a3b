package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFobSettings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.SettingsKeyFobActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateKeyFob;

import com.android.volley.VolleyError;
import com.idevicesinc.sweetblue.BleDeviceState;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.lock.StandInLock;

/** The firmware update of the lock, from the my-lock settings screen, against the stand-in lock and server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /** The seed's GPS lock (server device 1001). */
    private static final String GPS_MAC = "C0:FF:EE:00:00:05";
    private static final String MAC = "C0:FF:EE:00:00:21";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private StandInLock lock;

    @Test
    public void anOutOfDateGpsLockIsUpdatedThroughItsBootloaderAndTheNewVersionIsStoredAndSynced() throws Exception {
        signIn();
        lock = new StandInLock(StandInLock.Type.NO_BOND_GPS, GPS_MAC);
        lock.firmwareVersion = 40;
        storeAndConnect(new Lock(GPS_MAC, "1001", "GPS Lock", "012310", "NULL", -1, 0, 0, 0, 40, 3,
                false, false, false, true, true, true, true, null, "NULL", "2024-02-29T23:00:00.000+0000", Utils.byteArrayToHex(lock.noBondSide.hardwareId)));
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            waitFor("the out-of-date page", () -> state(dialog).equals(string(R.string.firmware_update_out_of_date)));
            assertTrue(text(dialog, R.id.dialog_fragment_firmware_update_text_tv).endsWith("More precise positions"));

            dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).performClick();
            waitFor("the download", () -> state(dialog).equals(string(R.string.firmware_update_download_success)));
            dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
            waitFor("the update", () -> state(dialog).equals(string(R.string.dfu_completed)));

            assertEquals(45, lock.firmwareVersion);
            assertTrue("the lock runs again at its own address", lock.isInRange());
            assertEquals(45, StartApplication.getLock().getFirmwareVersion());
            waitFor("the stored version", () -> storedLock(GPS_MAC) != null && storedLock(GPS_MAC).getFirmwareVersion() == 45);
            waitFor("the synced version", () -> app.server().getDevice(1001).getAsJsonObject("attributes").has("firmwareVersion"));
            assertEquals(45, app.server().getDevice(1001).getAsJsonObject("attributes").get("firmwareVersion").getAsInt());
        }
    }

    @Test
    public void aWrongChallengeResponseIsRefusedByTheBootloaderAndTheLockKeepsItsFirmware() throws Exception {
        app.server();
        lock = new StandInLock(StandInLock.Type.NO_BOND, MAC);
        lock.firmwareVersion = 40;
        // the app holds another hardware id than the lock, so its answer to the challenge is wrong
        storeAndConnect(new Lock(MAC, "LOCK_ID", "Bike", "012310", "NULL", -1, 0, 0, 0, 40, 3,
                false, false, false, true, true, true, false, null, "NULL", "NULL", "0011223344556677"));
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            waitFor("the out-of-date page", () -> state(dialog).equals(string(R.string.firmware_update_out_of_date)));
            dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).performClick();
            waitFor("the download", () -> state(dialog).equals(string(R.string.firmware_update_download_success)));
            dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
            waitFor("the refusal", () -> state(dialog).equals(string(R.string.toast_some_error_occurred)));
            waitFor("the lock back", () -> lock.isInRange() && !lock.inBootloader);
            assertEquals(40, lock.firmwareVersion);
            assertEquals(40, StartApplication.getLock().getFirmwareVersion());
        }
    }

    @Test
    public void anUpToDateLockGetsTheUpToDatePage() throws Exception {
        app.server();
        lock = new StandInLock(StandInLock.Type.CLASSIC, MAC);
        lock.firmwareVersion = 24;
        storeAndConnect(bondLock(24));
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            waitFor("the up-to-date page", () -> state(dialog).equals(string(R.string.firmware_update_up_to_date)));
            assertEquals(View.GONE, dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).getVisibility());
        }
    }

    @Test
    public void aBatteryUnderFortyPercentRefusesToStart() throws Exception {
        app.server();
        lock = new StandInLock(StandInLock.Type.CLASSIC, MAC);
        lock.firmwareVersion = 20;
        lock.batteryLevel = 39;
        storeAndConnect(bondLock(20));
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            waitFor("the out-of-date page", () -> state(dialog).equals(string(R.string.firmware_update_out_of_date)));
            dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).performClick();
            waitFor("the download", () -> state(dialog).equals(string(R.string.firmware_update_download_success)));
            dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
            app.idle();
            assertEquals(string(R.string.firmware_update_lock_not_prepared), state(dialog));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
            assertEquals(20, lock.firmwareVersion);
        }
    }

    @Test
    public void aPlusKeyFobIsUpdatedThroughABondLock() throws Exception {
        updateKeyFob(StandInLock.Type.PLUS);
    }

    @Test
    public void aPlusKeyFobIsUpdatedThroughANoBondLock() throws Exception {
        updateKeyFob(StandInLock.Type.NO_BOND);
    }

    /** The lock asks its key fob into update mode (OTHERS or a no-bond command), then the fob takes the firmware. */
    private void updateKeyFob(StandInLock.Type type) throws Exception {
        app.server();
        lock = new StandInLock(type, MAC);
        lock.firmwareVersion = 45;
        lock.keyFobAutoMode = 0x01;
        lock.keyFobPlusSerieFw = new byte[]{0x34, 0x12, 0x05, 10};
        storeAndConnect(new Lock(MAC, "LOCK_ID", "Bike", "012310", "NULL", -1, 0, 0, 0, 45, 2,
                false, false, false, true, true, lock.isNoBond(), false, null, "NULL", "NULL", "NULL"));
        try (ActivityController<SettingsKeyFobActivity> settings = Robolectric.buildActivity(SettingsKeyFobActivity.class).setup()) {
            settings.get().findViewById(R.id.activity_settings_key_fob_firmware_update_btn).performClick();
            waitFor("the dialog", () -> settings.get().getSupportFragmentManager().findFragmentByTag("TAG_FIRMWARE_UPDATE") != null);
            View dialog = settings.get().getSupportFragmentManager().findFragmentByTag("TAG_FIRMWARE_UPDATE").getView();
            waitFor("the out-of-date page", () -> state(dialog).equals(string(R.string.firmware_update_out_of_date)));
            assertTrue(text(dialog, R.id.dialog_fragment_firmware_update_text_tv).endsWith("Longer battery life"));

            dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).performClick();
            waitFor("the download", () -> state(dialog).equals(string(R.string.firmware_update_download_success)));
            dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
            waitFor("the update", () -> state(dialog).equals(string(R.string.dfu_completed)));
            assertEquals(12, lock.keyFobPlusSerieFw[3]);
            assertEquals(45, lock.firmwareVersion);
        }
    }

    private Lock bondLock(int firmwareVersion) {
        return new Lock(MAC, "LOCK_ID", "Bike", "PERS_CODE", "NULL", -1, 0, 0, 0, firmwareVersion, 1,
                false, false, false, false, true, false, false, null, "NULL", "NULL", "NULL");
    }

    /** Signs in as the seed's user, as the sign-in screen does: the session cookie and the token. */
    private void signIn() throws Exception {
        app.server();
        String[] answer = new String[1];
        UseCaseAccount account = new UseCaseAccount();
        account.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String signInMessage) {
                answer[0] = signInMessage;
            }

            @Override
            public void onSignOut(String signOutMessage) {
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase request, int errorTries) {
                answer[0] = "";
            }
        });
        account.signIn(new User("rider@example.org", "ride-2-work"), "");
        waitFor("the sign-in", () -> answer[0] != null);
        SharedPreferencesManager.getInstance().save("TOKEN", new JSONObject(answer[0]).getString("token"));
    }

    /**
     * Stores the lock (with a set-up key fob if the stand-in has one) as the current one, and starts the home screen with the stand-in lock in range,
     * which connects to it; a no-bond lock without a key pairs on the way (its button is pressed).
     */
    private void storeAndConnect(Lock stored) {
        Lock[] added = new Lock[1];
        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock lock) {
                added[0] = lock;
            }

            @Override
            public void onCancelled() {
            }
        }).execute(stored);
        waitFor("the stored lock", () -> added[0] != null);
        if (lock.keyFobAutoMode != 0) {
            new DbAddOrUpdateKeyFob().execute(new KeyFob(0, added[0].getId(), 0, (byte) 0, false, false, true,
                    new KeyFobSettings(false, false, false, lock.keyFobReconnectInterval)));
        }
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", stored.getMacAddress());
        lock.setInRange(true);
        lock.pressButton();
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            waitFor("the connection", () -> StartApplication.getDevice() != null && StartApplication.getDevice().is(BleDeviceState.CONNECTED)
                    && (!stored.isNoBond() || NoBondManagerImpl.getInstance().isAuthenticated()));
        }
    }

    private View openFirmwareUpdate(ActivityController<SettingsMyILockItActivity> settings) {
        settings.get().findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        app.idle();
        return ((FirmwareUpdateDialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("TAG_FIRMWARE_UPDATE")).getView();
    }

    private static String state(View dialog) {
        return text(dialog, R.id.dialog_fragment_firmware_update_state_tv);
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Lock storedLock(String macAddress) {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> LockDatabase.getInstance(RuntimeEnvironment.getApplication())
                    .lockDao().getLockByMacAddress(macAddress)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** As app.waitUntil, with the looper's clock going along with real time for the stand-ins' delays. */
    private void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        app.idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            app.idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

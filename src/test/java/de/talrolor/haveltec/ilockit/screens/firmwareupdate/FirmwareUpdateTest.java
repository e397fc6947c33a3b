/*
 * Robolectric tests of the firmware update dialog, run against a StandInLock and the server from
 * AppTestRule. The lock's update is opened from SettingsMyILockItActivity, the key fob's from
 * SettingsKeyFobActivity. Each test sets the StandInLock's firmware version, battery or key fob
 * state and connects it through AppFixture.connect with a stored Lock. It then walks the dialog
 * page by page: download waits for the out-of-date page, checks the end of the change notes and
 * waits for the download, and the start button runs the update. Progress is read only from the
 * dialog's state text, compared with string resources. After that, the tests check the
 * StandInLock, StartApplication's current lock, the database and the server.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.SettingsKeyFobActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.lock.StandInLock;

/** The firmware update of the lock, from the my-lock settings screen, against the stand-in lock and server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /** The seed's GPS lock (server device 1001). */
    private static final String GPS_MAC = "C0:FF:EE:00:00:05";
    /**
     * An address apart from the GPS lock's, used by the tests that sign in no account.
     */
    private static final String MAC = "C0:FF:EE:00:00:21";

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * The lock the current test connects. Each test assigns it before it is used.
     */
    private StandInLock lock;

    @Test
    public void anOutOfDateGpsLockIsUpdatedThroughItsBootloaderAndTheDownloadedVersionIsStoredAndSynced() {
        // The GPS lock 1001 belongs to the signed-in account, and its new version must reach that
        // account's device on the server.
        AppFixture.signIn(app);
        lock = new StandInLock(StandInLock.Type.NO_BOND_GPS, GPS_MAC);
        // At version 40 the server offers an update whose change notes end in More precise
        // positions.
        lock.firmwareVersion = 40;
        Lock stored = AppFixture.lockOf(lock, "1001");
        stored.setExpireDate("2024-02-29T23:00:00.000+0000");
        // The stored hardware id is the one of the lock's no-bond side, so the app's answer to the
        // bootloader challenge matches.
        stored.setHardwareId(Utils.byteArrayToHex(lock.noBondSide.hardwareId));
        AppFixture.connect(app, lock, stored);
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View first = openFirmwareUpdate(settings);
            download(first, "More precise positions");
            // Closing the first dialog after the download checks that the file outlives the
            // dialog.
            first.findViewById(R.id.dialog_fragment_firmware_update_close_btn).performClick();
            // started from a new dialog, which finds the firmware downloaded
            View dialog = openFirmwareUpdate(settings);
            app.waitUntil("the downloaded page", () -> state(dialog).equals(string(R.string.firmware_update_already_downloaded)));
            // the app goes to the background and back while the dialog shows
            settings.pause().stop().restart().start().resume();
            dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
            app.waitUntil("the update", () -> state(dialog).equals(string(R.string.dfu_completed)));

            // The update takes the lock from 40 to 45, and the app's current lock sees the same
            // version.
            assertEquals(45, lock.firmwareVersion);
            assertTrue("the lock runs again at its own address", lock.isInRange());
            assertEquals(45, StartApplication.getLock().getFirmwareVersion());
            // The database write comes after the update, so the test polls. storedLock is null
            // while no row matches.
            app.waitUntil("the stored version", () -> storedLock(GPS_MAC) != null && storedLock(GPS_MAC).getFirmwareVersion() == 45);
            // firmwareVersion appears in the device's attributes only once the sync arrives, and
            // it must then be 45.
            app.waitUntil("the synced version", () -> app.server().getDevice(1001).getAsJsonObject("attributes").has("firmwareVersion"));
            assertEquals(45, app.server().getDevice(1001).getAsJsonObject("attributes").get("firmwareVersion").getAsInt());
        }
    }

    @Test
    public void aWrongChallengeResponseIsRefusedByTheBootloaderAndTheLockKeepsItsFirmware() {
        // The server is touched up front although no account signs in.
        app.server();
        lock = new StandInLock(StandInLock.Type.NO_BOND, MAC);
        lock.firmwareVersion = 40;
        // the app holds another hardware id than the lock, so its answer to the challenge is wrong
        Lock stored = AppFixture.lockOf(lock, "LOCK_ID");
        stored.setHardwareId("0011223344556677");
        AppFixture.connect(app, lock, stored);
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            // An empty changes string accepts any notes, since endsWith("") is true for every
            // string.
            downloadAndStart(dialog, "");
            app.waitUntil("the refusal", () -> state(dialog).equals(string(R.string.toast_some_error_occurred)));
            // After the refusal, the lock must leave its bootloader and come back in range with
            // version 40 unchanged.
            app.waitUntil("the lock back", () -> lock.isInRange() && !lock.inBootloader);
            assertEquals(40, lock.firmwareVersion);
            assertEquals(40, StartApplication.getLock().getFirmwareVersion());
        }
    }

    @Test
    public void anUpToDateLockGetsTheUpToDatePage() {
        app.server();
        lock = new StandInLock(StandInLock.Type.CLASSIC, MAC);
        // At version 24 the dialog shows the up-to-date page and hides the download button.
        lock.firmwareVersion = 24;
        AppFixture.connect(app, lock, "LOCK_ID");
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            app.waitUntil("the up-to-date page", () -> state(dialog).equals(string(R.string.firmware_update_up_to_date)));
            assertEquals(View.GONE, dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).getVisibility());

            // a scan for the lock that ends while the dialog shows is no search for a DFU target
            LEDeviceImpl.getInstance().scanReconnect();
            // The state text is read again once the scan has ended and must still be the
            // up-to-date page.
            app.waitOnTimers("the scan's end", () -> !LEManagerImpl.getInstance().getSweetBlueManager().isScanning());
            assertEquals(string(R.string.firmware_update_up_to_date), state(dialog));
        }
    }

    @Test
    public void aBatteryUnderFortyPercentRefusesToStart() {
        app.server();
        lock = new StandInLock(StandInLock.Type.CLASSIC, MAC);
        lock.firmwareVersion = 20;
        // The lock reports 39 percent, one under forty, while the stored copy holds -1.
        lock.batteryLevel = 39;
        Lock stored = AppFixture.lockOf(lock, "LOCK_ID");
        stored.setBatteryLevel(-1);
        AppFixture.connect(app, lock, stored);
        try (ActivityController<SettingsMyILockItActivity> settings = Robolectric.buildActivity(SettingsMyILockItActivity.class).setup()) {
            View dialog = openFirmwareUpdate(settings);
            downloadAndStart(dialog, "");
            app.idle();
            // Start is refused with the not-prepared page. No service is started and the lock
            // keeps version 20.
            assertEquals(string(R.string.firmware_update_lock_not_prepared), state(dialog));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
            assertEquals(20, lock.firmwareVersion);
        }
    }

    @Test
    public void aPlusKeyFobIsUpdatedThroughABondLock() {
        updateKeyFob(StandInLock.Type.PLUS, false);
    }

    @Test
    public void aPlusKeyFobIsUpdatedThroughANoBondLock() {
        updateKeyFob(StandInLock.Type.NO_BOND, false);
    }

    @Test
    public void aKeyFobUpdateThroughANoBondLockThatFailsShowsTheError() {
        updateKeyFob(StandInLock.Type.NO_BOND, true);
    }

    /**
     * The lock asks its key fob into update mode (OTHERS or a no-bond command), then the fob takes the firmware;
     * unless the downloaded file was damaged, which the update finds.
     */
    private void updateKeyFob(StandInLock.Type type, boolean damaged) {
        app.server();
        lock = new StandInLock(type, MAC);
        lock.firmwareVersion = 45;
        // The last byte of keyFobPlusSerieFw is the fob version the test checks. It is 10 before,
        // and must be 12 after a good update or stay 10 after a damaged one.
        lock.keyFobAutoMode = 0x01;
        lock.keyFobPlusSerieFw = new byte[]{0x34, 0x12, 0x05, 10};
        AppFixture.connect(app, lock, "LOCK_ID");
        try (ActivityController<SettingsKeyFobActivity> settings = Robolectric.buildActivity(SettingsKeyFobActivity.class).setup()) {
            settings.get().findViewById(R.id.activity_settings_key_fob_firmware_update_btn).performClick();
            // The fob's dialog uses the same tag as the lock's dialog and appears asynchronously.
            app.waitUntil("the dialog", () -> AppFixture.dialog(settings.get(), "TAG_FIRMWARE_UPDATE") != null);
            View dialog = AppFixture.dialog(settings.get(), "TAG_FIRMWARE_UPDATE").getView();
            download(dialog, "Longer battery life");
            if (damaged) {
                try {
                    // Overwriting the downloaded key_fob_fw.zip with one byte damages it between
                    // the download and start.
                    Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "key_fob_fw.zip").toPath(), new byte[]{1});
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
            dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
            // A damaged file must end on the error page, a good one on the completed page. In both
            // cases the lock's own version stays 45.
            app.waitUntil("the update's end", () -> state(dialog).equals(string(damaged ? R.string.dfu_error : R.string.dfu_completed)));
            assertEquals(damaged ? 10 : 12, lock.keyFobPlusSerieFw[3]);
            assertEquals(45, lock.firmwareVersion);
        }
    }

    /**
     * Presses the firmware update button, idles, and returns the view of the dialog shown under
     * TAG_FIRMWARE_UPDATE.
     */
    private View openFirmwareUpdate(ActivityController<SettingsMyILockItActivity> settings) {
        settings.get().findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn).performClick();
        app.idle();
        return AppFixture.dialog(settings.get(), "TAG_FIRMWARE_UPDATE").getView();
    }

    /** On the out-of-date page with the new version's changes, downloads the ZIP and starts the update. */
    private void downloadAndStart(View dialog, String changes) {
        download(dialog, changes);
        dialog.findViewById(R.id.dialog_fragment_firmware_update_start_btn).performClick();
    }

    /**
     * Needs the dialog on the out-of-date page. The notes text must end with changes, and the
     * download must succeed before this returns.
     */
    private void download(View dialog, String changes) {
        app.waitUntil("the out-of-date page", () -> state(dialog).equals(string(R.string.firmware_update_out_of_date)));
        assertTrue(text(dialog, R.id.dialog_fragment_firmware_update_text_tv).endsWith(changes));
        dialog.findViewById(R.id.dialog_fragment_firmware_update_download_btn).performClick();
        app.waitUntil("the download", () -> state(dialog).equals(string(R.string.firmware_update_download_success)));
    }

    /**
     * The dialog's state line, which every wait in this class compares against a string resource.
     */
    private static String state(View dialog) {
        return text(dialog, R.id.dialog_fragment_firmware_update_state_tv);
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Resolves string resources through the Robolectric application, so the helpers need no
     * activity.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Looks the lock up by its MAC in the database, giving null while none is stored.
     */
    private static Lock storedLock(String macAddress) {
        return AppFixture.query(db -> db.lockDao().getLockByMacAddress(macAddress));
    }
}

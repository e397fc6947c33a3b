package de.talrolor.haveltec.ilockit.bluetooth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.lock.StandInLock;

/** Bond locks (plus) through the app's Bluetooth layer, with a stand-in lock in range. */
@RunWith(RobolectricTestRunner.class)
public class BondLockTest {

    private static final String MAC = "C0:FF:EE:00:01:01";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private final StandInLock lock = new StandInLock(StandInLock.Type.PLUS, MAC);

    @Before
    public void lockInRange() {
        // Both permissions are granted so the app is allowed to scan and connect.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // These are the values the tests read back. The personal code is expected as two decimal
        // digits per byte, so 1, 23, 10 gives "012310".
        lock.personalCode = new byte[]{1, 23, 10};
        lock.soundMode = 5;
        lock.alarm = true;
        lock.alarmConfig = 0x24;
        lock.autoMode = 3;
        lock.distanceOpen = 6;
        lock.batteryLevel = 62;
        lock.firmwareVersion = 31;
        lock.setInRange(true);
        // Runs whatever the app queued and starts any services it asked for, before the test body
        // begins.
        app.idle();
    }

    @Test
    public void connectingANewLockFillsTheModelAndTheDatabase() {
        // An array so the listener lambda can set the flag, since a local variable it captures
        // must be effectively final.
        boolean[] stored = {false};
        LEDeviceImpl.getInstance().registerSetUpCreateColorCodeListener(() -> stored[0] = true);
        LEManagerImpl manager = LEManagerImpl.getInstance();
        manager.init(context);
        manager.scanAndConnect();
        // waitOnTimers, because scanning runs on the app's own timers; its clock runs ahead of
        // real time.
        app.waitOnTimers("the lock stored", () -> stored[0]);

        Lock current = StartApplication.getLock();
        assertEquals(MAC, current.getMacAddress());
        assertEquals("012310", current.getPersCode());
        assertEquals(62, current.getBatteryLevel());
        assertEquals(31, current.getFirmwareVersion());
        assertTrue(current.isILockITPlus());
        Settings settings = StartApplication.getSettings();
        assertEquals(5, settings.getSoundSettings().getSoundmode());
        assertTrue(settings.getAlarmSettings().isAlarm());
        assertTrue(settings.getAlarmSettings().isPreAlarm());
        assertEquals(3, settings.getAutomaticSettings().getAutomaticReconnect());
        assertEquals(0, settings.getAutomaticSettings().getDistanceOpen());

        // The settings row is written after the lock row, so the test waits for it before reading
        // the database.
        app.waitUntil("the settings stored", () -> AppFixture.query(db -> db.settingsDao().getSettingsForForeignId(current.getId())) != null);
        List<Lock> locks = AppFixture.query(db -> db.lockDao().getAllLocks());
        assertEquals(1, locks.size());
        assertEquals("012310", locks.get(0).getPersCode());
        assertEquals(62, locks.get(0).getBatteryLevel());
        assertEquals(5, AppFixture.query(db -> db.settingsDao().getSettingsForForeignId(current.getId())).getSoundSettings().getSoundmode());
    }

    @Test
    public void lockStateNotificationsGoToTheLogbook() {
        Lock stored = connectStoredLock(MAC);
        // opened by hand
        lock.setLockState(0);
        // Each state the lock reports adds one logbook row, so the row count tells how far the app
        // has got.
        app.waitUntil("the opening logged", () -> lockstates(stored).size() == 1);
        assertEquals(0, StartApplication.getLock().getLockState());

        // moved while closing: logged with its error mark, and the user is told
        lock.setLockState(3);
        app.waitUntil("the error logged", () -> lockstates(stored).size() == 2);
        // The char 'Q' widens to an int, so it compares equal to the stored Integer; a boxed
        // Character never would.
        assertTrue(lockstates(stored).stream().anyMatch(entry -> Integer.valueOf('Q').equals(entry.getLockError())));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(113));
    }

    @Test
    public void alarmStartsTheAlarmScreenAndItsNotificationStopsIt() throws Exception {
        Lock stored = connectStoredLock(MAC);
        lock.triggerAlarm();
        app.waitUntil("the alarm screen", () -> {
            // Peek rather than take, so the intent stays queued while the condition is checked
            // again and again.
            Intent next = shadowOf(context).peekNextStartedActivity();
            return next != null && AlarmActivity.class.getName().equals(next.getComponent().getClassName());
        });
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(notifications).getNotification(110);
        assertNotNull(alarm);
        app.waitUntil("the alarm logged", () -> AppFixture.query(db -> db.alarmDao().getAlarmsById(stored.getId())).size() == 1);

        // Sends the notification's first action as a tap would; the wait that follows idles the
        // app so it handles it.
        alarm.actions[0].actionIntent.send();
        app.waitUntil("the alarm stopped", () -> !lock.alarmRinging);
        assertNull(shadowOf(notifications).getNotification(110));
    }

    @Test
    public void preAlarmsTheLockKeptAreLoggedAndShownAtTheNextConnect() {
        // The pre-alarm is raised before any connect, so the lock holds it until the app reads it
        // at the first connect.
        lock.preAlarm();
        Lock stored = connectStoredLock(MAC);
        app.waitUntil("the pre-alarm logged", () -> AppFixture.query(db -> db.alarmDao().getAlarmsById(stored.getId())).size() == 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitUntil("the pre-alarm shown", () -> shadowOf(notifications).getNotification(111) != null);
        lock.preAlarm();
        // Leaving and re-entering range drops the link, so the reconnect reads the lock afresh.
        lock.setInRange(false);
        lock.setInRange(true);
        LEDeviceImpl.getInstance().reconnect();
        app.waitUntil("only the new pre-alarm logged (the lock cleared the first)", () -> AppFixture.query(db -> db.alarmDao().getAlarmsById(stored.getId())).size() == 2);
    }

    @Test
    public void scanReconnectFindsTheLockUnderItsNewAddressAndMigratesIt() {
        Lock stored = storeLock("C0:FF:EE:00:01:07");
        LEDeviceImpl.getInstance().scanReconnect();
        app.waitUntil("the address migrated", () -> MAC.equals(SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", "")));
        assertEquals(MAC, StartApplication.getDevice().getMacAddress());
        app.waitUntil("the database updated", () -> MAC.equals(AppFixture.query(db -> db.lockDao().getLockById(stored.getId())).getMacAddress()));

        // Reconnecting after the move shows the migrated address really connects.
        LEDeviceImpl.getInstance().reconnect();
        app.waitUntil("connected", lock::isConnected);
    }

    /** The first connect after a firmware update refreshes the lock's services, the later ones don't. */
    @Test
    public void theConnectAfterAFirmwareUpdateTurnsTheGattRefreshOffAgain() {
        // Set as a finished firmware update leaves it; the connect is expected to clear it.
        SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", true);
        AppFixture.connect(app, lock, "LOCK_ID");
        app.waitUntil("the refresh turned off", () -> !LEManagerImpl.getInstance().getSweetBlueManager().getConfigClone().useGattRefresh);
        assertFalse(SharedPreferencesManager.getInstance().load("IS_FIRMWARE_UPDATE_FINISCHED", true));
    }

    /** Home puts the stored lock into the app; its settings' smart energy saving (on, as setup leaves it) works in the background. */
    @Test
    public void inTheBackgroundAndroidsScanFindsTheLockAgainAndItReconnects() throws Exception {
        AppFixture.connect(app, lock, "LOCK_ID");
        BluetoothLeScanner scanner = outOfRangeUntilTheBackgroundScan();
        lock.setInRange(true);
        androidsScanReports(scanner, MAC);
        app.waitUntil("reconnected", lock::isConnected);
        // No active scan is left, so the background scan ended once the lock reconnected.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    /** Android's scan finds the lock's name under another address: the lock moves there. */
    @Test
    public void inTheBackgroundAndroidsScanFindsTheLockUnderANewAddressAndMigratesIt() throws Exception {
        AppFixture.connect(app, lock, "LOCK_ID");
        BluetoothLeScanner scanner = outOfRangeUntilTheBackgroundScan();
        new StandInLock(StandInLock.Type.PLUS, "C0:FF:EE:00:01:07").setInRange(true);
        androidsScanReports(scanner, "C0:FF:EE:00:01:07");
        app.waitUntil("the address migrated", () -> "C0:FF:EE:00:01:07".equals(SharedPreferencesManager.getInstance().load("LAST_SELECTED_DEVICE", "")));
    }

    /**
     * Takes the lock out of range and waits on the app's timers until it has handed a background
     * scan to Android's scanner.
     */
    private BluetoothLeScanner outOfRangeUntilTheBackgroundScan() {
        lock.setInRange(false);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        app.waitOnTimers("the background scan", () -> !shadowOf(scanner).getActiveScans().isEmpty());
        return scanner;
    }

    /** Android's own scanner reports the device to the app's PendingIntent. */
    private void androidsScanReports(BluetoothLeScanner scanner, String mac) throws Exception {
        // The arguments are the device, no scan record, an RSSI of -60 and a timestamp of 0.
        ScanResult found = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), null, -60, 0);
        // The first active scan's PendingIntent gets the results under Android's own extra key, as
        // the system delivers them to PendingIntent scans.
        shadowOf(scanner).getActiveScans().get(0).pendingIntent().send(context, 0, new Intent()
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Collections.singletonList(found))));
    }

    /** A closed lock as the setup stored it, loaded as the current one, as the home screen does. */
    private Lock storeLock(String mac) {
        Lock stored = AppFixture.store(app, new Lock(mac, "LOCK_ID", StandInLock.DEFAULT_NAME, "012310", "NULL", 80, 1, 0.0, 0.0, 20, 2,
                false, false, false, true, true, false, false, "NULL", "NULL", "NULL", "NULL"));
        LEManagerImpl manager = LEManagerImpl.getInstance();
        manager.init(context);
        // Same order as the home screen: init the manager, give it the lock with the current
        // settings and key fob, then init the device layer.
        manager.setDevice(stored, StartApplication.getSettings(), StartApplication.getKeyFob());
        LEDeviceImpl.getInstance().init();
        return stored;
    }

    /** Reconnects the stored lock; it is read and its notifications subscribed. */
    private Lock connectStoredLock(String mac) {
        Lock stored = storeLock(mac);
        LEDeviceImpl.getInstance().reconnect();
        app.waitUntil("the lock read", () -> StartApplication.getLock().getBatteryLevel() == 62
                && StartApplication.getSettings().getSoundSettings().getSoundmode() == 5);
        return stored;
    }

    /**
     * Queries the database on every call, so a wait sees new rows as they are written.
     */
    private static List<Lock.Lockstate> lockstates(Lock stored) {
        return AppFixture.query(db -> db.lockstateDao().getLockstatesById(stored.getId()));
    }
}

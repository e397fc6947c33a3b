package de.talrolor.haveltec.ilockit.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.lock.StandInLock;

/** Home: the stored lock's connection, state and battery, open and close, do-not-disturb, map, ad dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String MAC = "C0:FF:EE:00:00:01";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void bondLockConnectsAndTheControlClosesAndOpensIt() {
        StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, MAC);
        standIn.batteryLevel = 55;
        standIn.setInRange(true);
        int lockId = storeLock(bondLock());
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            closeAndOpen(home.get(), standIn, lockId, 55);
        }
    }

    @Test
    public void noBondLockConnectsAndTheControlClosesAndOpensIt() {
        StandInLock standIn = new StandInLock(StandInLock.Type.NO_BOND, MAC);
        standIn.batteryLevel = 35;
        standIn.setInRange(true);
        int lockId = storeLock(pairNoBondLock(standIn));
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            closeAndOpen(home.get(), standIn, lockId, 35);
        }
    }

    /** The lock is shown open with its battery; each tap moves it, the lock reports it and the logbook gets it. */
    private void closeAndOpen(HomeActivity home, StandInLock standIn, int lockId, int battery) {
        Button control = home.findViewById(R.id.home_activity_lock_controll_btn);
        String close = home.getString(R.string.home_activity_close_lock);
        app.waitUntil("the open lock shown", () -> control.getVisibility() == View.VISIBLE && control.getText().toString().equals(close));
        app.waitUntil("the battery read", () -> StartApplication.getLock().getBatteryLevel() == battery);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_activity_battery_iv).getVisibility());

        control.performClick();
        app.waitUntil("the lock closed", () -> standIn.lockState == 1 && control.getText().toString().equals(home.getString(R.string.open)));
        app.waitUntil("the closing logged", () -> lockstates(lockId).stream().anyMatch(l -> l.getState() == 1));

        control.performClick();
        app.waitUntil("the lock opened", () -> standIn.lockState == 0 && control.getText().toString().equals(close));
        app.waitUntil("the opening logged", () -> lockstates(lockId).stream().anyMatch(l -> l.getState() == 0));
    }

    @Test
    public void doNotDisturbTurnsTheLocksSoundsAlarmAndAutoModeOffAndBack() {
        StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, MAC);
        standIn.soundMode = 5;
        standIn.alarm = true;
        standIn.autoMode = 3;
        standIn.setInRange(true);
        int lockId = storeLock(bondLock());
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            app.waitUntil("the settings read", () -> StartApplication.getSettings().getSoundSettings().getSoundmode() == 5);

            shadowOf(home.get()).clickMenuItem(R.id.menu_home_do_not_disturb);
            app.waitUntil("do-not-disturb on the lock", () -> standIn.soundMode == 3 && !standIn.alarm && standIn.autoMode == 0);
            app.waitUntil("do-not-disturb stored", () -> storedLock(lockId).isDoNotDisturbModeActivated());

            shadowOf(home.get()).clickMenuItem(R.id.menu_home_do_not_disturb);
            app.waitUntil("the settings back on the lock", () -> standIn.soundMode == 5 && standIn.alarm && standIn.autoMode == 3);
            app.waitUntil("do-not-disturb off stored", () -> !storedLock(lockId).isDoNotDisturbModeActivated());
        }
    }

    @Test
    public void mapShowsWhereTheLockWasLastClosed() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(52.4);
        phone.setLongitude(13.05);
        shadowOf((LocationManager) context.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        StandInLock standIn = new StandInLock(StandInLock.Type.PLUS, MAC);
        standIn.setInRange(true);
        int lockId = storeLock(bondLock());
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup()) {
            app.waitUntil("connected", () -> home.get().findViewById(R.id.home_activity_lock_controll_btn).getVisibility() == View.VISIBLE);
            // closed by hand
            standIn.setLockState(1);
            app.waitUntil("the closing logged where it was", () -> lockstates(lockId).stream().anyMatch(l -> l.getLatitude() == 52.4));

            shadowOf(home.get()).clickMenuItem(R.id.menu_home_map);
            app.idle();
            DialogFragment map = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("TAG_MAP");
            MapView mapView = map.getView().findViewById(R.id.dialog_fragment_map_mv);
            List<Marker> markers = new ArrayList<>();
            mapView.getMapAsync(googleMap -> markers.addAll(googleMap.getMarkers()));
            app.idle();
            assertEquals(1, markers.size());
            assertEquals(52.4, markers.get(0).getPosition().latitude, 1e-9);
            assertEquals(13.05, markers.get(0).getPosition().longitude, 1e-9);
            assertFalse(home.get().item.isEnabled());

            map.getView().findViewById(R.id.dialog_fragment_map_close_iv).performClick();
            app.idle();
            assertTrue(home.get().item.isEnabled());
        }
    }

    @Test
    public void startWithAdExtrasShowsTheAdDialog() {
        Intent push = new Intent(context, HomeActivity.class)
                .putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true)
                .putExtra("dialogMessage", "Winter tyres now 20% off")
                .putExtra("buttonText", "To the shop")
                .putExtra("buttonUrl", "https://shop.example/winter");
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, push).setup()) {
            app.idle();
            View ad = ((DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("TAG_FIREBASE_AD")).getView();
            assertEquals("Winter tyres now 20% off", ((TextView) ad.findViewById(R.id.dialog_fragment_firebase_ad_message_tv)).getText().toString());
            assertEquals(View.GONE, ad.findViewById(R.id.dialog_fragment_firebase_ad_iv).getVisibility());
            Button link = ad.findViewById(R.id.dialog_fragment_firebase_ad_link_btn);
            assertEquals("To the shop", link.getText().toString());

            link.performClick();
            Intent opened = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://shop.example/winter", opened.getDataString());
        }
    }

    private static Lock bondLock() {
        return new Lock(MAC, "LOCK_ID", StandInLock.DEFAULT_NAME, "010203", "NULL", -1, 1, 0, 0,
                30, 2, false, false, false, true, true, false, false, null, "NULL", "NULL", "NULL");
    }

    /**
     * Pairs the app with the no-bond lock through the app's own side of the protocol, as the setup
     * does, and returns the lock with its auth id and key. The app is left as before.
     */
    private Lock pairNoBondLock(StandInLock standIn) {
        standIn.pressButton();
        LEManagerImpl manager = LEManagerImpl.getInstance();
        manager.init(context);
        BleDevice device = manager.getSweetBlueManager().newDevice(MAC);
        StartApplication.setDevice(device);
        LEDeviceImpl.getInstance().init(new ArrayList<>());
        device.connect(null);
        app.waitUntil("connected", () -> device.is(BleDeviceState.CONNECTED));
        NoBondManagerImpl.getInstance().init(LEDeviceImpl.getInstance(), MAC, StandInLock.DEFAULT_NAME);
        NoBondManagerImpl.getInstance().subscribeServiceChannels();
        app.waitUntil("paired", () -> NoBondManagerImpl.getInstance().isAuthenticated());
        Lock paired = StartApplication.getLock();
        device.disconnect();
        NoBondManagerImpl.getInstance().setAuthentication(false);
        StartApplication.initDefault();

        Lock lock = new Lock(MAC, "LOCK_ID", StandInLock.DEFAULT_NAME, "010203", "NULL", -1, 1, 0, 0,
                30, 2, false, false, false, true, true, true, false, paired.getAuthId(), "NULL", "NULL", "NULL");
        lock.setLongTerm(paired.getLongTerm());
        return lock;
    }

    /** Stores the lock as the last selected one, as after its setup. */
    private static int storeLock(Lock lock) {
        SharedPreferencesManager.getInstance().save("SHOW_WELCOME_INTRO", false);
        SharedPreferencesManager.getInstance().save("FIST_START", false);
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", lock.getMacAddress());
        return db(() -> LockDatabase.getInstance(RuntimeEnvironment.getApplication()).lockDao().addLock(lock)).intValue();
    }

    private static Lock storedLock(int lockId) {
        return db(() -> LockDatabase.getInstance(RuntimeEnvironment.getApplication()).lockDao().getLockById(lockId));
    }

    private static List<Lock.Lockstate> lockstates(int lockId) {
        return db(() -> LockDatabase.getInstance(RuntimeEnvironment.getApplication()).lockstateDao().getLockstatesById(lockId));
    }

    /** Room refuses the main thread. */
    private static <T> T db(Callable<T> query) {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            thread.shutdown();
        }
    }
}

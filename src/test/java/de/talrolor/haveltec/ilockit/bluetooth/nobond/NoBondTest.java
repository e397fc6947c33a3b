/*
 * Drives the no-bond protocol end to end: NoBondManagerImpl and LEDeviceImpl talk to a StandInLock
 * of type NO_BOND, and each test waits on the NoBondStatus values the manager reports. The first
 * test pairs through LEDeviceImpl's setup flow and writes the colour code. It then checks the key
 * and code stored in the database, and drops and restores range to show that a reconnect
 * authenticates with that key. The other tests start from pairedLock, which gives both sides the
 * same key and auth id, and send frames built by response to check do-not-disturb, bad CRCs and
 * wrong auth ids.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import de.talrolor.haveltec.ilockit.AppFixture;
import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectListener;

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

/** The no-bond protocol between NoBondManagerImpl and a stand-in no-bond lock. */
@RunWith(RobolectricTestRunner.class)
public class NoBondTest {

    /**
     * The StandInLock and the stored Lock both use this address, so they refer to the same device.
     */
    private static final String MAC = "C0:FF:EE:00:02:01";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private final NoBondManagerImpl noBondManager = NoBondManagerImpl.getInstance();
    /**
     * AppFixture fills this list. The tests wait on it with contains, and pairedLock clears it so
     * only statuses after connecting count.
     */
    private List<NoBondStatus> statuses;

    @Before
    public void listen() {
        // Runs pending work first, so the status list is taken from an app that has settled.
        app.idle();
        statuses = AppFixture.noBondStatuses();
    }

    @Test
    public void pairingStoresTheKeyAndALaterConnectAuthenticatesWithIt() {
        StandInLock lock = new StandInLock(StandInLock.Type.NO_BOND, MAC);
        // Puts the lock in pairing mode, which must have ended once pairing completes.
        lock.pressButton();
        lock.setInRange(true);
        boolean[] paired = {false};
        boolean[] stored = {false};
        LEDeviceImpl leDevice = LEDeviceImpl.getInstance();
        leDevice.registerSetUpConnectListener(new SetUpConnectListener() {
            @Override
            public void onColorCodeSelected(String code) {
            }

            @Override
            public void onStateUpdateReceived(String state) {
            }

            @Override
            public void onConnectSuccess(boolean oldAppVersion) {
                paired[0] = true;
            }
        });
        leDevice.registerSetUpCreateColorCodeListener(() -> stored[0] = true);
        LEManagerImpl manager = LEManagerImpl.getInstance();
        manager.init(context);
        // The device list holds only this one address, so setUpConnect can reach only this lock.
        leDevice.init(new ArrayList<>(Collections.singletonList(manager.newDevice(MAC))));
        leDevice.setUpConnect();
        // The listener flags are read only after BONDING_COMPLETED, because the callbacks arrive
        // asynchronously.
        app.waitUntil("paired", () -> statuses.contains(NoBondStatus.BONDING_COMPLETED));
        assertTrue(paired[0]);
        assertFalse(lock.pairingMode);

        // The setup's colour code step: the code is written, then the lock's configuration stored
        write(Commands.RESPONSE_PERSONAL_CODE, new byte[]{1, 23, 10});
        app.waitUntil("the code written", () -> statuses.contains(NoBondStatus.WRITE_SUCCESS));
        // After initDevice the test waits for the create-colour-code listener to set stored[0]
        // before it reads the database.
        leDevice.initDevice(StartApplication.getDevice());
        app.waitUntil("the lock stored", () -> stored[0]);
        Lock fromDatabase = AppFixture.query(db -> db.lockDao().getAllLocks()).get(0);
        assertNotNull(fromDatabase.getLongTermKey());
        // The key the manager holds after pairing is the one saved, and the reconnect below
        // depends on it.
        assertArrayEquals(noBondManager.getLongTermKey(), fromDatabase.getLongTermKey());
        assertEquals("012310", fromDatabase.getPersCode());
        assertTrue(fromDatabase.isNoBond());

        // Out of range and back: the reconnect authenticates with the stored key
        lock.setInRange(false);
        // Waiting for isAuthenticated to turn false ensures the later success comes from a new
        // authentication.
        app.waitUntil("disconnected", () -> !noBondManager.isAuthenticated());
        lock.setInRange(true);
        app.waitUntil("authenticated", () -> statuses.contains(NoBondStatus.AUTHENTICATION_SUCCESSFUL));
        assertTrue(noBondManager.isAuthenticated());
    }

    @Test
    public void doNotDisturbMutesTheLockRefusesSoundSettingsAndEndingItRestores() {
        StandInLock lock = pairedLock();
        // Sound mode 6 with the alarm on are the values that do-not-disturb must save and later
        // restore.
        lock.soundMode = 6;
        lock.alarm = true;
        noBondManager.activateDoNotDisturbMode();
        // Do-not-disturb sets the lock's sound mode to 3 and turns its alarm off.
        app.waitUntil("do not disturb", () -> lock.doNotDisturb && lock.soundMode == 3 && !lock.alarm);
        assertTrue(StartApplication.getLock().isDoNotDisturbModeActivated());
        // While do-not-disturb is on, a sound setting is refused with ERROR_DND_IS_ACTIVE and mode
        // 3 stays.
        write(Commands.RESPONSE_SOUND_SETTINGS, new byte[]{2});
        app.waitUntil("refused", () -> statuses.contains(NoBondStatus.ERROR_DND_IS_ACTIVE));
        assertEquals(3, lock.soundMode);

        noBondManager.deactivateDoNotDisturbMode();
        app.waitUntil("restored", () -> !lock.doNotDisturb && lock.soundMode == 6 && lock.alarm);
        assertFalse(StartApplication.getLock().isDoNotDisturbModeActivated());
    }

    @Test
    public void framesWithABadCrcOrAForeignAuthIdAreRefused() {
        StandInLock lock = pairedLock();
        // Auth id 5 matches the peer that pairedLock registered, so only the flipped low bit of
        // the last byte makes the lock report ERROR_CRC_WRONG.
        byte[] frame = noBondManager.response(header((byte) 5), Commands.RESPONSE_SOUND_SETTINGS, new byte[]{6});
        frame[frame.length - 1] ^= 0x01;
        LEDeviceImpl.getInstance().write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, frame);
        app.waitUntil("bad CRC refused", () -> statuses.contains(NoBondStatus.ERROR_CRC_WRONG));

        // Auth id 3 was never registered with the lock, so it refuses this otherwise well-formed
        // frame with ERROR_WRONG_AUTH_ID.
        LEDeviceImpl.getInstance().write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                noBondManager.response(header((byte) 3), Commands.RESPONSE_SOUND_SETTINGS, new byte[]{6}));
        app.waitUntil("foreign id refused", () -> statuses.contains(NoBondStatus.ERROR_WRONG_AUTH_ID));
        // Neither refused frame changed the sound mode from its initial 0.
        assertEquals(0, lock.soundMode);

        // A frame of the lock that fails its CRC is refused by the app
        lock.notify(Constants.USER_INPUT_OUTPUT, new byte[]{5, 0x12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        app.waitUntil("the app refuses", () -> statuses.contains(NoBondStatus.CRC_INVALID));
    }

    /** A no-bond lock paired with this phone (auth id 5), stored and connected. */
    private StandInLock pairedLock() {
        // A fixed 32-byte key that the lock's peer entry and the stored Lock share.
        byte[] key = new byte[32];
        key[0] = 42;
        StandInLock lock = new StandInLock(StandInLock.Type.NO_BOND, MAC);
        lock.noBondSide.addPeer(5, key);
        Lock paired = AppFixture.lockOf(lock, "LOCK_ID");
        // The auth id is stored Base64-encoded, the form that write decodes.
        paired.setAuthId(Base64.encodeToString(new byte[]{5}, Base64.DEFAULT));
        paired.setLongTermKey(key);
        AppFixture.connect(app, lock, paired);
        // Clearing the list here keeps the statuses from connecting out of the tests' checks.
        statuses.clear();
        return lock;
    }

    /**
     * Builds the two-byte frame header: the auth id, then 0x12, the same second byte that write
     * uses.
     */
    private static byte[] header(byte authId) {
        return new byte[]{authId, 0x12};
    }

    /** As the settings screens write a setting. */
    private void write(byte[] command, byte[] payload) {
        // Decodes the current lock's stored auth id and appends 0x12, so each frame carries
        // whatever id pairing or pairedLock stored.
        byte[] header = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{0x12});
        LEDeviceImpl.getInstance().write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(header, command, payload));
    }
}

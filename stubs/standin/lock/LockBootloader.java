package standin.lock;

import com.idevicesinc.sweetblue.StandInPeripheral;

import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;

import no.nordicsemi.android.dfu.StandInDfuTarget;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static de.talrolor.haveltec.ilockit.constants.Constants.*;

/**
 * Stand-in for the no-bond lock's bootloader (its DFU target), a device on the in-memory radio
 * (StandInRadio). After DFU_CONTROL_POINT {0x01, 0x04} the lock leaves and this device takes its
 * place at the lock's MAC address + 1 (last octet, no carry). It takes firmware only once the phone
 * has answered the lock's last DFU challenge on AUTH_SERVICE / USER_INPUT_OUTPUT; the lock's
 * NoBondLockSide checks the answer, and GENERAL_INPUT_OUTPUT tells [0x0E, 1, status], status 0 when
 * it passed. The DFU stand-in hands it the ZIP's parts (StandInDfuTarget); the lock installs them and,
 * after the application, runs again at its own address. DFU_CONTROL_POINT {0x06} aborts: the lock
 * comes back unchanged.
 */
public class LockBootloader extends StandInPeripheral implements StandInDfuTarget {

    private static final byte DFU_TARGET_ANSWER = 0x0E;

    private final StandInLock lock;
    /** The phone answered the challenge. */
    private boolean unlocked = false;

    LockBootloader(StandInLock lock) {
        super(nextAddress(lock.getMacAddress()), "DfuTarg");
        this.lock = lock;
    }

    private static String nextAddress(String macAddress) {
        int last = (Integer.parseInt(macAddress.substring(15), 16) + 1) & 0xFF;
        return macAddress.substring(0, 15) + String.format(Locale.ROOT, "%02X", last);
    }

    @Override
    protected Map<UUID, List<UUID>> getServices() {
        Map<UUID, List<UUID>> services = new LinkedHashMap<>();
        services.put(AUTH_SERVICE, Arrays.asList(USER_INPUT_OUTPUT, GENERAL_INPUT_OUTPUT));
        services.put(DFU_SERVICE, Arrays.asList(DFU_CONTROL_POINT));
        return services;
    }

    @Override
    protected boolean onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(USER_INPUT_OUTPUT)) {
            unlocked = lock.noBondSide.checkDfuChallengeResponse(value);
            NoBondStatus status = unlocked ? NoBondStatus.WRITE_SUCCESS : NoBondStatus.ERROR_AUTHENTICATION_FAILED;
            runLater(() -> notify(GENERAL_INPUT_OUTPUT, new byte[]{DFU_TARGET_ANSWER, 1, (byte) status.ordinal()}));
            return true;
        }
        if (characteristic.equals(DFU_CONTROL_POINT) && value.length > 0 && value[0] == 0x06) {
            runLater(this::restartLock);
            return true;
        }
        return false;
    }

    @Override
    public boolean onFirmwarePart(String part, byte[] initPacket, byte[] image) {
        if (!unlocked || !lock.onFirmwarePart(part, initPacket, image)) {
            return false;
        }
        if (part.equals("application")) {
            runLater(this::restartLock);
        }
        return true;
    }

    /** The bootloader leaves and the lock runs again. */
    private void restartLock() {
        setInRange(false);
        lock.inBootloader = false;
        lock.setInRange(true);
    }
}

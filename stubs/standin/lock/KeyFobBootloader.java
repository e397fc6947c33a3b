package standin.lock;

import com.idevicesinc.sweetblue.StandInPeripheral;

import no.nordicsemi.android.dfu.StandInDfuTarget;

import java.util.Locale;

/**
 * Stand-in for the lock's plus key fob in its update mode, a device on the in-memory radio
 * (StandInRadio). When the phone asks the lock to update its key fob (OTHERS {0x0F}, or the no-bond
 * RESPONSE_DEVICE_SETTINGS {0x0F}), the fob the lock knows (StandInLock.keyFobPlusSerieFw: serial
 * little-endian, 16 bits for a CH fob whose third byte is 0xF3, else 24 bits; then its firmware)
 * comes in range as "KEYFOB-<serial, eight digits>". It bonds and takes firmware from the DFU
 * stand-in (StandInDfuTarget): the init packet holds the version and the image length (two
 * little-endian ints). After the application it runs that version and leaves update mode.
 */
public class KeyFobBootloader extends StandInPeripheral implements StandInDfuTarget {

    private final StandInLock lock;

    KeyFobBootloader(StandInLock lock) {
        // its own address: the lock's with another first octet
        super("F0" + lock.getMacAddress().substring(2), "KEYFOB-" + String.format(Locale.ROOT, "%08d", serial(lock.keyFobPlusSerieFw)));
        this.lock = lock;
    }

    private static int serial(byte[] serieFw) {
        int serial = (serieFw[0] & 0xFF) + ((serieFw[1] & 0xFF) << 8);
        return (serieFw[2] & 0xFF) == 0xF3 ? serial : serial + ((serieFw[2] & 0xFF) << 16);
    }

    @Override
    public boolean onFirmwarePart(String part, byte[] initPacket, byte[] image) {
        int version = StandInLock.firmwareVersion(initPacket, image);
        if (version < 0) {
            return false;
        }
        if (part.equals("application")) {
            lock.keyFobPlusSerieFw[3] = (byte) version;
            runLater(() -> setInRange(false));
        }
        return true;
    }
}

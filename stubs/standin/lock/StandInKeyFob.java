package standin.lock;

import com.idevicesinc.sweetblue.StandInPeripheral;

import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;

import static de.talrolor.haveltec.ilockit.constants.Constants.OTHERS;

/**
 * Stand-in for the lock's key fob, classic or plus, a device on the in-memory radio (StandInRadio)
 * that advertises as KEYFOB-<serial>. Pressing its button next to a lock puts the lock into its
 * bonding mode and teaches the fob to it; the lock holds it from then on (KEY_FOB_AUTO_MODE 0x01,
 * and for a plus fob KEY_FOB_PLUS_SERIE_FW: serial little-endian in three bytes, then firmware).
 * The lock tells its phone: a no-bond lock by the statuses START_BONDING_MODE_FROM_KEY_FOB and
 * BONDING_COMPLETED, a bond lock by asking the phone to let go of the link (OTHERS 0x11) for the fob.
 */
public class StandInKeyFob extends StandInPeripheral {

    public enum Type { CLASSIC, PLUS }

    private final Type type;
    /** 24 bits; its low byte is not 0 (0 there means no plus fob). */
    private final int serialNumber;
    /** A plus fob's own firmware. */
    private final int firmwareVersion;

    public StandInKeyFob(Type type, String macAddress, int serialNumber, int firmwareVersion) {
        super(macAddress, "KEYFOB-" + serialNumber);
        this.type = type;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
    }

    /** The user presses the fob's button next to the lock; a fob out of range does nothing. */
    public void pressButton(StandInLock lock) {
        if (!isInRange()) {
            return;
        }
        if (lock.noBondSide != null) {
            lock.noBondSide.notifyStatus(NoBondStatus.START_BONDING_MODE_FROM_KEY_FOB);
        } else {
            lock.notify(OTHERS, new byte[]{0x11});
        }
        lock.keyFobAutoMode = 0x01;
        lock.keyFobPlusSerieFw = type == Type.PLUS
                ? new byte[]{(byte) serialNumber, (byte) (serialNumber >> 8), (byte) (serialNumber >> 16), (byte) firmwareVersion}
                : new byte[]{0, 0, 0, 0};
        if (lock.noBondSide != null) {
            lock.noBondSide.notifyStatus(NoBondStatus.BONDING_COMPLETED);
        }
    }
}

package standin.lock;

import com.idevicesinc.sweetblue.StandInPeripheral;
import com.idevicesinc.sweetblue.utils.Uuids;

import no.nordicsemi.android.dfu.StandInDfuTarget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static de.talrolor.haveltec.ilockit.constants.Constants.*;

/**
 * Stand-in for the bike lock, a device on the in-memory radio (StandInRadio). It holds the lock's
 * GATT table and state: it answers reads, applies writes (the phone gets the written bytes back),
 * sends notifications and bonds. Its type decides the characteristics, and so the type the app
 * detects. No-bond locks hand every write to their AUTH_SERVICE channels to a NoBondLockSide.
 * Tests change the public state directly and send unsolicited notifications with notify().
 */
public class StandInLock extends StandInPeripheral implements StandInDfuTarget {

    public enum Type { CLASSIC, CLASSIC_V2, PLUS, NO_BOND, NO_BOND_GPS }

    /** The name the lock advertises until it is renamed; the app's setup looks for it. */
    public static final String DEFAULT_NAME = "I LOCK IT";

    /** Standard GATT battery service, home of Uuids.BATTERY_LEVEL. */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /** A code whose first byte is 0x63 (99) is not set. */
    public static final byte NOT_SET = 0x63;

    public final Type type;

    /** LOCKSTATE: 0 open, 1 closed. */
    public int lockState = 0;
    /** ALARM: the alarm is armed. */
    public boolean alarm = false;
    /** Set by triggerAlarm, cleared when the phone writes ALARM {3}. */
    public boolean alarmRinging = false;
    /** ALARM_CONFIG: sensitivity bit 0x02/0x04/0x08/0x10, +0x01 silent, +0x20 pre-alarm. */
    public int alarmConfig = 0x08;
    /** AUTO_OPEN_CLOSE: 0 off, 1 auto close, 2 auto open, 3 both. */
    public int autoMode = 0;
    /** DISTANCE_OPEN 1..6 and DISTANCE_CLOSE 1..5, on the lock's scale. */
    public int distanceOpen = 3;
    public int distanceClose = 2;
    /** TON: sound mode 0..7, 3 mute. */
    public int soundMode = 0;
    /** Three bytes, each two decimal colour digits; NOT_SET first when unset. */
    public byte[] personalCode = {NOT_SET, NOT_SET, NOT_SET};
    public byte[] shareCode = {NOT_SET, NOT_SET, NOT_SET};
    /** ALARM_TIME: five [hour, minute] slots of alarms the lock recorded; zero slots are empty. */
    private byte[] alarmTimes = new byte[10];
    /** KEY_FOB_AUTO_MODE: 0x00 no fob, 0x01 set up, 0x03 auto, 0x07 +open, 0x0B +close, 0x0F both. */
    public int keyFobAutoMode = 0x00;
    public int keyFobReconnectInterval = 5;
    /** KEY_FOB_PLUS_SERIE_FW: [s0, s1, s2, fw]; s0 == 0 means no plus key fob. */
    public byte[] keyFobPlusSerieFw = {0, 0, 0, 0};
    /** How often the lock played its signal sound (no-bond RESPONSE_START_SIGNAL_SOUND). */
    public int signalSounds = 0;
    public int batteryLevel = 80;
    public int firmwareVersion = 20;
    public int hardwareVersion = 2;
    /** Do-not-disturb, kept by the no-bond side (bond locks only see its three writes). */
    public boolean doNotDisturb = false;
    /** Set by pressButton; the no-bond side pairs only then. */
    public boolean pairingMode = false;
    /** Set by a DFU_CONTROL_POINT {0x01, 0x04} write: the lock left for its bootloader. */
    public boolean inBootloader = false;

    /** The no-bond protocol side; null for bond locks. */
    public final NoBondLockSide noBondSide;

    public StandInLock(Type type, String macAddress) {
        this(type, macAddress, DEFAULT_NAME);
    }

    public StandInLock(Type type, String macAddress, String name) {
        super(macAddress, name);
        this.type = type;
        noBondSide = isNoBond() ? new NoBondLockSide(this) : null;
    }

    public boolean isNoBond() {
        return type == Type.NO_BOND || type == Type.NO_BOND_GPS;
    }

    public boolean isGps() {
        return type == Type.NO_BOND_GPS;
    }

    /** The user presses the lock's button. */
    public void pressButton() {
        pairingMode = true;
    }

    /**
     * The lock reports a lock state: 0 open and 1 closed become its state, 3, 4 and 5 (moved or
     * blocked) and 6 (movement check) leave it as it is.
     */
    public void setLockState(int state) {
        if (state == 0 || state == 1) {
            lockState = state;
        }
        notify(LOCKSTATE, new byte[]{(byte) state});
    }

    /** The armed lock was moved: the alarm rings and the phone is told (ALARM {0x02}). */
    public void triggerAlarm() {
        alarmRinging = true;
        notify(ALARM, new byte[]{0x02});
        if (noBondSide != null) {
            noBondSide.notifyStatus(de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus.ALARM_ACTIVE);
        }
    }

    /**
     * The closed lock is nudged while its pre-alarm is on (ALARM_CONFIG 0x20): it beeps and keeps
     * the time of day in its next free ALARM_TIME slot, for the phone to read at its next connect.
     */
    public void preAlarm() {
        if ((alarmConfig & 0x20) == 0) {
            return;
        }
        java.time.LocalTime now = java.time.LocalTime.now();
        for (int i = 0; i < alarmTimes.length; i += 2) {
            if (alarmTimes[i] == 0 && alarmTimes[i + 1] == 0) {
                alarmTimes[i] = (byte) now.getHour();
                alarmTimes[i + 1] = (byte) now.getMinute();
                return;
            }
        }
    }

    /** Back to factory state: codes unset, settings at their defaults. */
    public void factoryReset() {
        lockState = 0;
        alarm = false;
        alarmRinging = false;
        alarmConfig = 0x08;
        autoMode = 0;
        distanceOpen = 3;
        distanceClose = 2;
        soundMode = 0;
        personalCode = new byte[]{NOT_SET, NOT_SET, NOT_SET};
        shareCode = new byte[]{NOT_SET, NOT_SET, NOT_SET};
        alarmTimes = new byte[10];
        keyFobAutoMode = 0x00;
        doNotDisturb = false;
    }

    @Override
    protected Map<UUID, List<UUID>> getServices() {
        Map<UUID, List<UUID>> services = new LinkedHashMap<>();
        if (isNoBond()) {
            services.put(AUTH_SERVICE, Arrays.asList(USER_INPUT_OUTPUT, GENERAL_INPUT_OUTPUT));
            services.put(DFU_SERVICE, Arrays.asList(DFU_CONTROL_POINT));
        } else {
            List<UUID> chars = new ArrayList<>(Arrays.asList(LOCKSTATE, ALARM, OTHERS, FIRMWARE_VERSION,
                    ALARM_CONFIG, AUTO_OPEN_CLOSE, DISTANCE_OPEN, DISTANCE_CLOSE, TON, SHARE_CODE));
            if (type != Type.CLASSIC) {
                chars.add(PERSONAL_CODE);
            }
            if (type == Type.PLUS) {
                chars.add(ALARM_TIME);
            }
            services.put(SERVICE, chars);
            if (type != Type.CLASSIC) {
                services.put(KEY_FOB_SERVICE, Arrays.asList(KEY_FOB_AUTO_MODE, KEY_FOB_RECONNECT_INTERVAL, KEY_FOB_PLUS_SERIE_FW));
            }
        }
        services.put(BATTERY_SERVICE, Arrays.asList(Uuids.BATTERY_LEVEL));
        return services;
    }

    @Override
    protected byte[] onRead(UUID c) {
        if (c.equals(LOCKSTATE)) return new byte[]{(byte) lockState};
        if (c.equals(ALARM)) return new byte[]{(byte) (alarm ? 1 : 0)};
        if (c.equals(FIRMWARE_VERSION)) {
            // [firmware, hardware, plus firmware]; a plus lock reports its firmware in byte 2
            return new byte[]{(byte) firmwareVersion, (byte) hardwareVersion, (byte) (type == Type.PLUS ? firmwareVersion : 0)};
        }
        if (c.equals(ALARM_CONFIG)) return new byte[]{(byte) alarmConfig};
        if (c.equals(AUTO_OPEN_CLOSE)) return new byte[]{(byte) autoMode};
        if (c.equals(DISTANCE_OPEN)) return new byte[]{(byte) distanceOpen};
        if (c.equals(DISTANCE_CLOSE)) return new byte[]{(byte) distanceClose};
        if (c.equals(TON)) return new byte[]{(byte) soundMode};
        if (c.equals(PERSONAL_CODE)) return personalCode.clone();
        if (c.equals(SHARE_CODE)) return shareCode.clone();
        if (c.equals(ALARM_TIME)) return alarmTimes.clone();
        if (c.equals(KEY_FOB_AUTO_MODE)) return new byte[]{(byte) keyFobAutoMode};
        if (c.equals(KEY_FOB_RECONNECT_INTERVAL)) return new byte[]{(byte) keyFobReconnectInterval};
        if (c.equals(KEY_FOB_PLUS_SERIE_FW)) return keyFobPlusSerieFw.clone();
        if (c.equals(Uuids.BATTERY_LEVEL)) return new byte[]{(byte) batteryLevel};
        return null;
    }

    @Override
    protected boolean onWrite(UUID c, byte[] value) {
        if (c.equals(USER_INPUT_OUTPUT) || c.equals(GENERAL_INPUT_OUTPUT)) {
            noBondSide.onWrite(c, value);
            return true;
        }
        if (value.length == 0) {
            return false;
        }
        int v = value[0] & 0xFF;
        if (c.equals(LOCKSTATE)) {
            // {0} opens, {1} closes; the lock reports its new state
            if (v > 1) return false;
            setLockState(v);
        } else if (c.equals(ALARM)) {
            if (v == 3) {
                alarmRinging = false;
            } else if (v <= 1) {
                alarm = v == 1;
            } else {
                return false;
            }
        } else if (c.equals(OTHERS)) {
            return others(v);
        } else if (c.equals(ALARM_CONFIG)) {
            alarmConfig = v;
        } else if (c.equals(AUTO_OPEN_CLOSE)) {
            autoMode = v;
        } else if (c.equals(DISTANCE_OPEN)) {
            distanceOpen = v;
        } else if (c.equals(DISTANCE_CLOSE)) {
            distanceClose = v;
        } else if (c.equals(TON)) {
            soundMode = v;
        } else if (c.equals(PERSONAL_CODE) && value.length == 3) {
            personalCode = value.clone();
        } else if (c.equals(SHARE_CODE) && value.length == 3) {
            shareCode = value.clone();
        } else if (c.equals(ALARM_TIME)) {
            // {0} clears the recorded alarm times
            alarmTimes = new byte[10];
        } else if (c.equals(KEY_FOB_AUTO_MODE)) {
            keyFobAutoMode = v;
        } else if (c.equals(KEY_FOB_RECONNECT_INTERVAL)) {
            keyFobReconnectInterval = v;
        } else if (c.equals(DFU_CONTROL_POINT)) {
            return dfuControl(value);
        } else {
            return false;
        }
        return true;
    }

    /** OTHERS: 0x02 factory reset, 0x03 share code off, 0x05 the phone agrees to leave, 0x0F key fob update. */
    private boolean others(int command) {
        switch (command) {
            case 0x02:
                factoryReset();
                return true;
            case 0x03:
                shareCode = new byte[]{NOT_SET, NOT_SET, NOT_SET};
                return true;
            case 0x05:
                return true;
            case 0x0F:
                requestKeyFobUpdate();
                return true;
            default:
                return false;
        }
    }

    /** The phone asks for a key fob update: a plus key fob the lock knows comes in range in its update mode. */
    void requestKeyFobUpdate() {
        if (keyFobPlusSerieFw[0] != 0) {
            runLater(() -> new KeyFobBootloader(this).setInRange(true));
        }
    }

    /**
     * A no-bond lock's {0x01, 0x04} starts the bootloader: the lock drops the link and leaves, and its
     * bootloader (LockBootloader) comes in range at MAC + 1.
     */
    private boolean dfuControl(byte[] value) {
        if (value[0] != 0x01 || value.length < 2 || value[1] != 0x04) {
            return false;
        }
        inBootloader = true;
        runLater(() -> {
            setInRange(false);
            new LockBootloader(this).setInRange(true);
        });
        return true;
    }

    /**
     * The DFU stand-in's hook (no.nordicsemi.android.dfu): one part of a firmware ZIP. Its init
     * packet holds the firmware version and the image length (two little-endian ints); an
     * application part makes the lock run that version, a bootloader part leaves the version.
     */
    @Override
    public boolean onFirmwarePart(String part, byte[] initPacket, byte[] image) {
        int version = firmwareVersion(initPacket, image);
        if (version < 0) {
            return false;
        }
        if (part.equals("application")) {
            firmwareVersion = version;
        }
        inBootloader = false;
        return true;
    }

    /** The version in a firmware part's init packet, or -1 when the packet does not fit the image. */
    static int firmwareVersion(byte[] initPacket, byte[] image) {
        ByteBuffer init = ByteBuffer.wrap(initPacket).order(ByteOrder.LITTLE_ENDIAN);
        return initPacket.length < 8 || init.getInt(4) != image.length ? -1 : init.getInt(0);
    }

    @Override
    protected void onDisconnected() {
        if (noBondSide != null) {
            noBondSide.onDisconnected();
        }
    }
}

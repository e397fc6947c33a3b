package de.talrolor.haveltec.ilockit.bluetooth.nobond;

/**
 * Command bytes of the no-bond protocol (frame layout: NoBondManagerImpl). A REQUEST asks the lock
 * for data, which it answers under the same command byte; a RESPONSE hands the lock a setting or an
 * order, which it answers with a status. The payload of each is given beside it.
 */
public class Commands {

    /** Answer: {battery level 0-100}. */
    public static final byte[] REQUEST_BATTERY_LEVEL = {0x01};
    /** Answer: {10 closed | 11 open}. */
    public static final byte[] REQUEST_LOCK_STATE = {0x02};
    /** Answer: {0} no plus key fob, or {1, serial0, serial1, serial2, firmware}. */
    public static final byte[] REQUEST_KEY_FOB_PLUS_INFO = {0x03};
    /** GPS locks only. Answer: the 16-byte unique id. */
    public static final byte[] REQUEST_GPS_UNIQUE_ID = {0x04};
    /** Answer: the lock's configuration (layout in NoBondManagerImpl). */
    public static final byte[] REQUEST_LOCK_CONFIG = {0x05};

    /** {3 code bytes}. */
    public static final byte[] RESPONSE_PERSONAL_CODE = {0x21};
    /** {3 code bytes}, or {FF, FF, FF} to switch the share code off. */
    public static final byte[] RESPONSE_SHARE_CODE = {0x22};
    /** {alarm 0/1, alarm config}; refused with ERROR_DND_IS_ACTIVE in do-not-disturb. */
    public static final byte[] RESPONSE_ALARM_SETTINGS = {0x23};
    /** {sound mode 0-7}; refused with ERROR_DND_IS_ACTIVE in do-not-disturb. */
    public static final byte[] RESPONSE_SOUND_SETTINGS = {0x24};
    /** {mode 0-3, open distance, close distance} on the lock's scale; refused in do-not-disturb. */
    public static final byte[] RESPONSE_AUTOMODE = {0x25};
    /** {0x02} factory reset, {0x0A} stop the alarm, {0x0B} / {0x0C} do-not-disturb on / off, {0x0F} key fob update. */
    public static final byte[] RESPONSE_DEVICE_SETTINGS = {0x26};
    /** {auth id of the peer to forget}. */
    public static final byte[] RESPONSE_DELETE_PEER = {0x27};
    /** No payload. Answer: the 16-byte DFU challenge. */
    public static final byte[] RESPONSE_START_DFU = {0x28};
    /** No payload. */
    public static final byte[] RESPONSE_START_SIGNAL_SOUND = {0x29};
    /** {10 close | 11 open}. Answer: CLOSED or OPEN. */
    public static final byte[] LOCK_ACTION = {0x30};
}

package de.talrolor.haveltec.ilockit.constants;

import java.util.UUID;

/**
 * GATT services and characteristics of the lock. The app compares received UUIDs with these
 * fields by reference, so every request must pass the field itself.
 */
public final class Constants {

    private Constants() {}

    /* bond locks: lock state, alarm, settings and codes */
    public static final UUID SERVICE = UUID.fromString("7a1c0100-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID LOCKSTATE = UUID.fromString("7a1c0101-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID ALARM = UUID.fromString("7a1c0102-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID OTHERS = UUID.fromString("7a1c0103-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID FIRMWARE_VERSION = UUID.fromString("7a1c0104-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID ALARM_CONFIG = UUID.fromString("7a1c0105-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID AUTO_OPEN_CLOSE = UUID.fromString("7a1c0106-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID DISTANCE_OPEN = UUID.fromString("7a1c0107-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID DISTANCE_CLOSE = UUID.fromString("7a1c0108-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID TON = UUID.fromString("7a1c0109-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID PERSONAL_CODE = UUID.fromString("7a1c010a-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID SHARE_CODE = UUID.fromString("7a1c010b-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID ALARM_TIME = UUID.fromString("7a1c010c-5e2b-4f61-9d3a-0c8e1b2f4a00");

    /* key fob settings kept by the lock */
    public static final UUID KEY_FOB_SERVICE = UUID.fromString("7a1c0200-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID KEY_FOB_AUTO_MODE = UUID.fromString("7a1c0201-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID KEY_FOB_RECONNECT_INTERVAL = UUID.fromString("7a1c0202-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID KEY_FOB_PLUS_SERIE_FW = UUID.fromString("7a1c0203-5e2b-4f61-9d3a-0c8e1b2f4a00");

    /* no-bond locks: encrypted and plain channels */
    public static final UUID AUTH_SERVICE = UUID.fromString("7a1c0300-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID USER_INPUT_OUTPUT = UUID.fromString("7a1c0301-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID GENERAL_INPUT_OUTPUT = UUID.fromString("7a1c0302-5e2b-4f61-9d3a-0c8e1b2f4a00");

    /* firmware update */
    public static final UUID DFU_SERVICE = UUID.fromString("7a1c0400-5e2b-4f61-9d3a-0c8e1b2f4a00");
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("7a1c0401-5e2b-4f61-9d3a-0c8e1b2f4a00");
}

package com.idevicesinc.sweetblue.utils;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Standard GATT UUIDs.
 */
public final class Uuids {
    /** Battery Level (0x2A19): one byte, percent. */
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private Uuids() {}
}

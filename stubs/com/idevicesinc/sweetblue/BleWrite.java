package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A write of a value to a characteristic.
 */
public final class BleWrite {
    final UUID serviceUuid;
    final UUID charUuid;
    final byte[] data;

    public BleWrite(UUID serviceUuid, UUID charUuid, byte[] data) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
        this.data = data;
    }
}

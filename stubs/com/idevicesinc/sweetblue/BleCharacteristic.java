package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A GATT characteristic the connected device offers.
 */
public final class BleCharacteristic {
    private final UUID uuid;

    BleCharacteristic(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}

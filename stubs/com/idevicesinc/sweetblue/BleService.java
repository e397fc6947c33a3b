package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A GATT service the connected device offers.
 */
public final class BleService {
    private final UUID uuid;

    BleService(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}

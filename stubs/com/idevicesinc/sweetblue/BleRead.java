package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * A read of a characteristic; without a service the characteristic is looked up in every service.
 */
public final class BleRead {
    final UUID serviceUuid;
    final UUID charUuid;
    ReadWriteListener listener;

    public BleRead(UUID serviceUuid, UUID charUuid) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
    }

    public BleRead setReadWriteListener(ReadWriteListener listener) {
        this.listener = listener;
        return this;
    }
}

package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Notifications of a characteristic, and the listener they go to.
 */
public final class BleNotify {
    final UUID serviceUuid;
    final UUID charUuid;
    NotificationListener listener;

    public BleNotify(UUID serviceUuid, UUID charUuid) {
        this.serviceUuid = serviceUuid;
        this.charUuid = charUuid;
    }

    public BleNotify setNotificationListener(NotificationListener listener) {
        this.listener = listener;
        return this;
    }
}

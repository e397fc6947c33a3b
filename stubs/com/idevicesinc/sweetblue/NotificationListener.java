package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears notifications of a device, and whether enabling or disabling them worked.
 */
@FunctionalInterface
public interface NotificationListener {

    void onEvent(NotificationEvent e);

    enum Type {
        NOTIFICATION,
        ENABLING_NOTIFICATION,
        DISABLING_NOTIFICATION;

        /** A value sent by the device, not the outcome of enabling or disabling. */
        public boolean isNativeNotification() {
            return this == NOTIFICATION;
        }
    }

    final class NotificationEvent {
        private final Type type;
        private final UUID charUuid;
        private final boolean success;
        private final byte[] data;

        NotificationEvent(Type type, UUID charUuid, boolean success, byte[] data) {
            this.type = type;
            this.charUuid = charUuid;
            this.success = success;
            this.data = data == null ? new byte[0] : data;
        }

        public boolean wasSuccess() {
            return success;
        }

        public Type type() {
            return type;
        }

        /** The very UUID instance the enable request named. */
        public UUID charUuid() {
            return charUuid;
        }

        public byte[] data() {
            return data;
        }

        public byte data_byte() {
            return data.length > 0 ? data[0] : 0;
        }
    }
}

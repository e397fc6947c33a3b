package com.idevicesinc.sweetblue;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears the outcome of a read, a write or an RSSI read. A write reports the bytes written.
 */
@FunctionalInterface
public interface ReadWriteListener {

    void onEvent(ReadWriteEvent e);

    enum Status {
        SUCCESS,
        /** The app had no device to send to. */
        NULL_DEVICE,
        NOT_CONNECTED,
        /** The link dropped before the request was sent. */
        CANCELLED,
        /** The device has no such characteristic. */
        NO_MATCHING_TARGET,
        /** The device refused the request. */
        REMOTE_GATT_FAILURE,
        FAILED_TO_SEND_OUT
    }

    final class ReadWriteEvent {
        private final BleDevice device;
        private final UUID charUuid;
        private final Status status;
        private final byte[] data;
        private final int rssi;

        ReadWriteEvent(BleDevice device, UUID charUuid, Status status, byte[] data, int rssi) {
            this.device = device;
            this.charUuid = charUuid;
            this.status = status;
            this.data = data == null ? new byte[0] : data;
            this.rssi = rssi;
        }

        public boolean wasSuccess() {
            return status == Status.SUCCESS;
        }

        public boolean wasCancelled() {
            return status == Status.CANCELLED;
        }

        public Status status() {
            return status;
        }

        public BleDevice device() {
            return device;
        }

        /** The very UUID instance the request named. */
        public UUID charUuid() {
            return charUuid;
        }

        public byte[] data() {
            return data;
        }

        public byte data_byte() {
            return data.length > 0 ? data[0] : 0;
        }

        /** The value as an unsigned int of up to four bytes; reversed reads them little-endian. */
        public int data_int(boolean reversed) {
            int value = 0;
            for (int i = 0; i < Math.min(4, data.length); i++) {
                int b = data[reversed ? Math.min(4, data.length) - 1 - i : i] & 0xFF;
                value = (value << 8) | b;
            }
            return value;
        }

        public int rssi() {
            return rssi;
        }
    }
}

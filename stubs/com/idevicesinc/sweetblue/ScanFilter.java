package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Decides for each device a scan sees whether it is discovered.
 */
@FunctionalInterface
public interface ScanFilter {

    Please onEvent(ScanEvent e);

    final class ScanEvent {
        /** General discoverable, LE only: how every stand-in device advertises. */
        private static final int ADVERTISING_FLAGS = 0x06;

        private final StandInPeripheral peripheral;

        ScanEvent(StandInPeripheral peripheral) {
            this.peripheral = peripheral;
        }

        public String macAddress() {
            return peripheral.getMacAddress();
        }

        public String name_native() {
            return peripheral.getName();
        }

        public String name_normalized() {
            return BleDevice.normalize(peripheral.getName());
        }

        public int advertisingFlags() {
            return ADVERTISING_FLAGS;
        }

        public BluetoothDevice nativeInstance() {
            return BleDevice.nativeDevice(peripheral.getMacAddress(), peripheral.getName());
        }
    }

    final class Please {
        private final boolean acknowledged;

        private Please(boolean acknowledged) {
            this.acknowledged = acknowledged;
        }

        public static Please acknowledge() {
            return new Please(true);
        }

        public static Please ignore() {
            return new Please(false);
        }

        public static Please acknowledgeIf(boolean condition) {
            return new Please(condition);
        }

        boolean isAcknowledged() {
            return acknowledged;
        }
    }
}

package com.idevicesinc.sweetblue;

import java.util.Set;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears a device's state changes.
 */
@FunctionalInterface
public interface DeviceStateListener {

    void onEvent(StateEvent e);

    final class StateEvent {
        private final BleDevice device;
        private final Set<BleDeviceState> entered;
        private final Set<BleDeviceState> exited;

        StateEvent(BleDevice device, Set<BleDeviceState> entered, Set<BleDeviceState> exited) {
            this.device = device;
            this.entered = entered;
            this.exited = exited;
        }

        public boolean didEnter(BleDeviceState state) {
            return entered.contains(state);
        }

        public boolean didExit(BleDeviceState state) {
            return exited.contains(state);
        }

        public BleDevice device() {
            return device;
        }

        public String macAddress() {
            return device.getMacAddress();
        }

        @Override
        public String toString() {
            return "StateEvent " + device.getMacAddress() + " entered=" + entered + " exited=" + exited;
        }
    }
}

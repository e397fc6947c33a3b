package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears each device a scan finds and its filter accepts: DISCOVERED the first time the manager sees
 * it, REDISCOVERED after that.
 */
@FunctionalInterface
public interface DiscoveryListener {

    void onEvent(DiscoveryEvent e);

    enum LifeCycle {
        DISCOVERED,
        REDISCOVERED
    }

    final class DiscoveryEvent {
        private final BleDevice device;
        private final LifeCycle lifeCycle;

        DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
            this.device = device;
            this.lifeCycle = lifeCycle;
        }

        public BleDevice device() {
            return device;
        }

        public String macAddress() {
            return device.getMacAddress();
        }

        public boolean was(LifeCycle lifeCycle) {
            return this.lifeCycle == lifeCycle;
        }
    }
}

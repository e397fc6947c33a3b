package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears the outcome of bond().
 */
@FunctionalInterface
public interface BondListener {

    void onEvent(BondEvent e);

    enum Status {
        SUCCESS,
        ALREADY_BONDING_OR_BONDED,
        /** The device was out of range, and no retry was wanted. */
        FAILED,
        /** unbond() came before the bond was done. */
        CANCELLED
    }

    final class BondEvent {
        private final BleDevice device;
        private final Status status;

        BondEvent(BleDevice device, Status status) {
            this.device = device;
            this.status = status;
        }

        public BleDevice device() {
            return device;
        }

        public Status status() {
            return status;
        }

        public boolean wasSuccess() {
            return status == Status.SUCCESS || status == Status.ALREADY_BONDING_OR_BONDED;
        }

        public boolean wasCancelled() {
            return status == Status.CANCELLED;
        }
    }
}

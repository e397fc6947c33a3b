package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears the outcome of connect(): success, a failed attempt that is retried, or the final failure.
 */
@FunctionalInterface
public interface DeviceConnectListener {

    void onEvent(ConnectEvent e);

    enum Status {
        NATIVE_CONNECTION_FAILED,
        DISCOVERING_SERVICES_FAILED,
        BONDING_FAILED,
        AUTHENTICATION_FAILED,
        INITIALIZATION_FAILED,
        ROGUE_DISCONNECT
    }

    final class ConnectFailEvent {
        private final Status status;
        private final int failureCountSoFar;
        private final boolean retrying;

        ConnectFailEvent(Status status, int failureCountSoFar, boolean retrying) {
            this.status = status;
            this.failureCountSoFar = failureCountSoFar;
            this.retrying = retrying;
        }

        public Status status() {
            return status;
        }

        public int failureCountSoFar() {
            return failureCountSoFar;
        }

        /** Only the final failure, after the last retry, is for the user. */
        public boolean shouldBeReportedToUser() {
            return !retrying;
        }

        @Override
        public String toString() {
            return "ConnectFailEvent status=" + status + " failures=" + failureCountSoFar + " retrying=" + retrying;
        }
    }

    final class ConnectEvent {
        private final BleDevice device;
        private final ConnectFailEvent failEvent;

        ConnectEvent(BleDevice device, ConnectFailEvent failEvent) {
            this.device = device;
            this.failEvent = failEvent;
        }

        public boolean wasSuccess() {
            return failEvent == null;
        }

        public boolean isRetrying() {
            return failEvent != null && failEvent.retrying;
        }

        public BleDevice device() {
            return device;
        }

        /** Null after a success. */
        public ConnectFailEvent failEvent() {
            return failEvent;
        }

        @Override
        public String toString() {
            return "ConnectEvent " + device.getMacAddress() + (failEvent == null ? " success" : " " + failEvent);
        }
    }
}

package com.idevicesinc.sweetblue;

import java.util.Set;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Hears the manager's state changes (ON, STARTING_SCAN, SCANNING).
 */
@FunctionalInterface
public interface ManagerStateListener {

    void onEvent(StateEvent e);

    final class StateEvent {
        private final Set<BleManagerState> entered;
        private final Set<BleManagerState> exited;

        StateEvent(Set<BleManagerState> entered, Set<BleManagerState> exited) {
            this.entered = entered;
            this.exited = exited;
        }

        public boolean didEnter(BleManagerState state) {
            return entered.contains(state);
        }

        public boolean didExit(BleManagerState state) {
            return exited.contains(state);
        }

        @Override
        public String toString() {
            return "StateEvent entered=" + entered + " exited=" + exited;
        }
    }
}

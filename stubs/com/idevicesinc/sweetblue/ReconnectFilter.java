package com.idevicesinc.sweetblue;

/**
 * Stand-in for the BLE library (not served by any registry), written from the app's calls.
 * Asked when a connected device dropped without being asked to, before each reconnect phase: the
 * short-term phase (about 5 s, RECONNECTING_SHORT_TERM) and, once that failed, the long-term phase
 * (about a minute, RECONNECTING_LONG_TERM, DISCONNECTED). True runs the phase.
 */
@FunctionalInterface
public interface ReconnectFilter {

    boolean onEvent(ReconnectEvent e);

    final class ReconnectEvent {
        private final boolean shortTerm;

        ReconnectEvent(boolean shortTerm) {
            this.shortTerm = shortTerm;
        }

        public boolean isShortTerm() {
            return shortTerm;
        }
    }
}

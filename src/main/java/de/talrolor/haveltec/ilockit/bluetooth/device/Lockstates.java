package de.talrolor.haveltec.ilockit.bluetooth.device;

/**
 * Lock states and lock errors that the lock reports through its lock state notification.
 */
public enum Lockstates {
    LOCKED,
    UNLOCKED,
    ERROR_LOCK_MOVE_WHILE_CLOSING,
    ERROR_BLOCK_LOCK_WHILE_OPENING,
    ERROR_BLOCK_LOCK_WHILE_CLOSING
}

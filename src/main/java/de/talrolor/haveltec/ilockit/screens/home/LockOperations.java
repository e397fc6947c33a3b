package de.talrolor.haveltec.ilockit.screens.home;

/**
 * The two operations the user can ask of the lock.
 */
public enum LockOperations {
    OPENS,
    CLOSES
}

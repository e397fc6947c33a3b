package de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions;

/**
 * The state the lock is in when the user starts the re-authentication; each needs its own steps
 * to make the lock ready for pairing.
 */
public enum NBReauthenticationOptions {
    LOCK_OPEN,
    LOCK_CLOSED
}

package de.talrolor.haveltec.ilockit.bluetooth.nobond;

/**
 * All status of the No-Bond process
 *
 */
public enum NoBondStatus {
    /**
     * Section comments group the lock, alarm and error statuses. New values belong in the matching
     * section.
     */
    WRITE_SUCCESS,

    // section status lock messages
    CLOSE,
    CLOSED,
    ERROR_BLOCK_LOCK_WHILE_CLOSING,
    ERROR_BLOCK_LOCK_WHILE_OPENING,
    ERROR_LOCK_MOVE_WHILE_CLOSING,
    OPENS,
    OPEN,
    LOCKSTATE_UNDEFINED,
    MOVEMENT_CHECK,
    // end status lock messages

    // section status alarm messages
    ALARM_ACTIVE,
    ALARM_INACTIVE,
    // end status alarm messages

    BONDING_COMPLETED,
    AUTHENTICATION_SUCCESSFUL,
    BATTERY_LEVEL_LOW,
    MAX_AMOUNT_OF_BONDINGS,
    BONDING_SUCCESSFUL_DELETED,
    BONDING_NOT_FOUND,

    START_BONDING_MODE_FROM_KEY_FOB,
    KEY_FOB_CONNECTED,
    KEY_FOB_DISCONNECTED,
    AUTHENTICATION_FAILED,
    /**
     * CRC_INVALID and ERROR_CRC_WRONG are separate constants, so check which one a caller emits
     * before matching.
     */
    CRC_INVALID,
    FACTORY_RESET_SUCCESS,
    UNDEFINED_STATUS,

    // section error Messages
    ERROR_GENERAL,
    ERROR_CRC_WRONG,
    ERROR_ACTION_NOT_PERMITTED,
    ERROR_TIMEOUT,
    ERROR_DND_IS_ACTIVE,
    ERROR_WRONG_MESSAGE_LENGTH,
    ERROR_WRONG_AUTH_ID,
    ERROR_AUTHENTICATION_FAILED,
    ERROR_PAIRING_FAILED
    // end error Messages
}

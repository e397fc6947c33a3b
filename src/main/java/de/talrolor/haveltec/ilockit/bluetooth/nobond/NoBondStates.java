/*
 * Names the steps of the no-bond process, from serial number and challenges to authentication and
 * user input/output.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

/**
 * All states of the No-Bond process
 *
 */
public enum NoBondStates {

    SERIALNUMBER,
    CHALLENGE_SEND_TOKEN,
    CHALLENGE_GENERATE_AUTH_DATA,
    AUTHENTICATION_ID,
    ENCRYPTED_CHALLENGE_REQUEST,
    USER_I_O_GET_LONG_TERM_KEY,
    USER_I_O_CHALLENGE_RESPONSE,
    USER_I_O_PERSONAL_CODE
}

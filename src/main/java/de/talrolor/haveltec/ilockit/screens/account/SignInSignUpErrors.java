package de.talrolor.haveltec.ilockit.screens.account;

/**
 * Input errors of the account form.
 */
public enum SignInSignUpErrors {
    MAIL_EMPTY,
    PASSWORD_EMPTY,
    MAIL_NOT_VALID,
    PASSWORD_NOT_VALID
}

package de.talrolor.haveltec.ilockit.screens.account;

import de.talrolor.haveltec.ilockit.R;

/**
 * Asks for the account's mail address and has the server send a mail to reset the password.
 */
public class ForgotPasswordDialogFragment extends AccountMailDialogFragment {

    private static final String URL_PASSWORD_RESET = "https://tracking.lock-backend.example/api/password/reset";

    @Override
    protected int getTitle() {
        return R.string.dialog_forgot_password_title;
    }

    @Override
    protected int getMessage() {
        return R.string.dialog_forgot_password_msg;
    }

    @Override
    protected int getMailSentMessage() {
        return R.string.dialog_forgot_password_sent;
    }

    @Override
    protected String getUrl() {
        return URL_PASSWORD_RESET;
    }
}

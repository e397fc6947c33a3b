package de.talrolor.haveltec.ilockit.screens.account;

import de.talrolor.haveltec.ilockit.R;

/**
 * Asks for the account's mail address and has the server send the mail that validates the
 * account again.
 */
public class RequestValidationMailDialogFragment extends AccountMailDialogFragment {

    private static final String URL_VALIDATION_MAIL = "https://tracking.lock-backend.example/api/mail/validation";

    @Override
    protected int getTitle() {
        return R.string.dialog_request_validation_mail_title;
    }

    @Override
    protected int getMessage() {
        return R.string.dialog_request_validation_mail_msg;
    }

    @Override
    protected int getMailSentMessage() {
        return R.string.dialog_request_validation_mail_sent;
    }

    @Override
    protected String getUrl() {
        return URL_VALIDATION_MAIL;
    }
}

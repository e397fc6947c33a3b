/*
 * Inflates the sign-in layout, forwards its three clicks to every registered listener, and exposes
 * the field contents, per-field error messages and a busy state for the code that listens.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * View for the sign-in form: mail, password, sign-in button, two links and a progress bar.
 */
public class SignInViewMvcImpl extends BaseObservableViewMvc<SignInViewMvc.Listener> implements SignInViewMvc {

    /**
     * Kept as fields because the getters, showError and the progress methods use them after
     * construction; the two link views are only needed in the constructor.
     */
    private TextInputEditText etMail;
    private TextInputEditText etPassword;
    private Button btnSignIn;
    private ProgressBar progressBar;

    public SignInViewMvcImpl(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching; the root view is handed to the caller to place.
        setRootView(inflater.inflate(R.layout.fragment_sign_in, container, false));

        etMail = findViewById(R.id.fragment_sign_in_mail_et);
        etPassword = findViewById(R.id.fragment_sign_in_password_et);
        btnSignIn = findViewById(R.id.fragment_sign_in_btn);
        progressBar = findViewById(R.id.fragment_sign_in_progress);
        TextView tvForgotPassword = findViewById(R.id.fragment_sign_in_forgot_password_tv);
        TextView tvRequestValidationMail = findViewById(R.id.fragment_sign_in_request_validation_mail_tv);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered a click does nothing.
                for (Listener listener : getListeners()) {
                    listener.onSignInClicked();
                }
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onPasswordForgotClicked();
                }
            }
        });

        tvRequestValidationMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRequestValidationMailClicked();
                }
            }
        });
    }

    @Override
    public boolean isMailEmpty() {
        // Uses the trimmed mail, so a field of only spaces counts as empty.
        return getMail().equals("");
    }

    @Override
    public boolean isPasswordEmpty() {
        // The password is not trimmed, so " " is not empty.
        return getPassword().equals("");
    }

    @Override
    public String getMail() {
        return etMail.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Spaces are kept as part of the password.
        return etPassword.getText().toString();
    }

    @Override
    public void showError(SignInSignUpErrors error) {
        // Each case sets the message on one field and leaves the other field as it is.
        switch (error) {
            case MAIL_EMPTY:
                etMail.setError(getContext().getString(R.string.sign_in_error_mail_empty));
                break;
            case PASSWORD_EMPTY:
                etPassword.setError(getContext().getString(R.string.sign_in_error_password_empty));
                break;
            case MAIL_NOT_VALID:
                etMail.setError(getContext().getString(R.string.sign_in_error_mail_not_valid));
                break;
            case PASSWORD_NOT_VALID:
                etPassword.setError(getContext().getString(R.string.sign_in_error_password_not_valid));
                break;
        }
    }

    @Override
    public void startProgress() {
        // The button stays disabled while a request runs, so it cannot be sent twice.
        btnSignIn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopProgress() {
        // Re-enabled together with hiding the bar, so the button works again once a request ends.
        btnSignIn.setEnabled(true);
        // GONE also frees the bar's space in the layout.
        progressBar.setVisibility(View.GONE);
    }
}

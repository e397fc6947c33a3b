package de.talrolor.haveltec.ilockit.screens.account;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the sign-in form. Listeners receive clicks on sign in, "forgot password" and
 * "resend validation mail".
 */
public interface SignInViewMvc extends ObservableViewMvc<SignInViewMvc.Listener> {

    interface Listener {
        void onSignInClicked();

        void onPasswordForgotClicked();

        void onRequestValidationMailClicked();
    }

    boolean isMailEmpty();

    boolean isPasswordEmpty();

    String getMail();

    String getPassword();

    void showError(SignInSignUpErrors error);

    void startProgress();

    void stopProgress();
}

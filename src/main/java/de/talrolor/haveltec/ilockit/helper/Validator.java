package de.talrolor.haveltec.ilockit.helper;

import android.util.Patterns;

/**
 * Format checks for the account input (mail address and password).
 */
public class Validator {

    private static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }
}

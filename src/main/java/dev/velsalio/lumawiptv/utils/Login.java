package dev.velsalio.lumawiptv.utils;

import android.util.Patterns;

/**
 * Input checks of the login, sign-up and reset password forms.
 */
public class Login {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // The rule R.string.password_length states
    public static boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }
}

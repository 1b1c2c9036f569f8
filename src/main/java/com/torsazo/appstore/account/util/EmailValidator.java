/*
 * Checks the whole address against Android's EMAIL_ADDRESS pattern; null counts as invalid.
 */
package com.torsazo.appstore.account.util;

import android.util.Patterns;

public class EmailValidator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

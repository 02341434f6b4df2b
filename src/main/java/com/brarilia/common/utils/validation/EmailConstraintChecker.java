package com.brarilia.common.utils.validation;

import android.util.Patterns;

/**
 * Checks text against the form of an email address.
 */
public class EmailConstraintChecker {

    public static boolean isValidEmailFormat(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

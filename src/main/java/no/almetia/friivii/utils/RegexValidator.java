/*
 * Matches email addresses against one fixed pattern, and rejects null before matching.
 */
package no.almetia.friivii.utils;

import java.util.regex.Pattern;

/**
 * Checks the form of user input.
 */
public class RegexValidator {
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean validateEmailAddress(String email) {
        return email != null && EMAIL_ADDRESS.matcher(email).matches();
    }
}

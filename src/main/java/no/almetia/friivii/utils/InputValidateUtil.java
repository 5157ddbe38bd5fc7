/*
 * Checks EditText contents for form fields and shows localized error text on the field itself.
 * Every check returns false for a null field. An error is set only when toggleErrorText is true,
 * and the one-argument overloads pass true. On success the field's error is cleared even when
 * toggling is off. The name, password and phone checks differ only in the minimum length they pass
 * to validateMinLength. The email and password-confirmation checks build on the simpler checks, so
 * the first failure wins.
 */
package no.almetia.friivii.utils;

import android.widget.EditText;

import java.util.Date;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;

public class InputValidateUtil {

    /**
     * Minimum lengths count every character of the raw text, spaces and punctuation included, so
     * "555 12" has 6 characters and fails the phone minimum of 7.
     */
    public static final int MIN_NAME_LENGTH = 2;
    public static final int MIN_PASSWORD_LENGTH = 1;
    public static final int MIN_PHONE_LENGTH = 7;
    public static final int MINIMAL_AGE_IN_MILLISECONDS = 118719488;
    public static final int MIN_AGE_YEARS = 3;

    public static boolean validateInput(EditText editText) {
        return validateInput(editText,true);
    }

    public static boolean validateInput(EditText editText, boolean toggleErrorText) {
        boolean isValid = false;
        if(editText !=null) {
            // Only the empty string fails here; text made only of spaces, such as " ", counts as
            // filled.
            if (editText.getText().toString().isEmpty()) {
                if(toggleErrorText) {
                    editText.setError(FriiViiApplication.getInstance().getString(R.string.validation_field_not_empty));
                }
            } else {
                editText.setError(null);
                isValid = true;
            }

        }
        return isValid;
    }

    public static boolean validateEmailInput(EditText editText) {
        return validateEmailInput(editText,true);
    }

    public static boolean validateEmailInput(EditText editText, boolean toggleErrorText) {
        boolean isValid = false;
        // An empty field fails here with the empty-field message, so the email-format message
        // appears only for text that is not empty.
        if(validateInput(editText,toggleErrorText)) {

            if(!RegexValidator.validateEmailAddress(editText.getText().toString())) {
                if(toggleErrorText) {
                    editText.setError(FriiViiApplication.getInstance().getString(R.string.validation_invalid_email));
                }
            } else {
                editText.setError(null);
                isValid = true;
            }
        }
        return isValid;
    }

    public static boolean validateNameInput(EditText editText) {
        return validateMinLength(editText,MIN_NAME_LENGTH,true);
    }

    public static boolean validatePasswordInput(EditText editText) {
        return validateMinLength(editText,MIN_PASSWORD_LENGTH,true);
    }

    public static boolean validatePhoneInput(EditText editText) {
        return validateMinLength(editText,MIN_PHONE_LENGTH,true);
    }

    public static boolean validateNameInput(EditText editText, boolean toggleErrorText) {
        return validateMinLength(editText,MIN_NAME_LENGTH,toggleErrorText);
    }

    public static boolean validatePasswordInput(EditText editText, boolean toggleErrorText) {
        return validateMinLength(editText,MIN_PASSWORD_LENGTH,toggleErrorText);
    }

    public static boolean validatePhoneInput(EditText editText, boolean toggleErrorText) {
        return validateMinLength(editText,MIN_PHONE_LENGTH,toggleErrorText);
    }

    public static boolean validateDateInput(EditText editText) {
        return validateDateInput(editText,true);
    }

    public static boolean validateDateInput(EditText editText, boolean toggleErrorText) {
        boolean isValid = false;
        if (editText != null) {
            String dateString = editText.getText().toString();

            Date birthDate = DateUtil.getDateFromFriiViiString(dateString);
            Date today = new Date();

            // A year is 365 days; leap days are not counted. Text that does not parse to a date
            // fails the same way as an age under three years.
            if (birthDate == null || today.getTime() - birthDate.getTime() < MIN_AGE_YEARS * DateUtil.YEAR_IN_MILLISECONDS) {
                if(toggleErrorText) {
                    String fieldAgeFormatString = FriiViiApplication.getInstance().getString(R.string.validation_field_min_age);
                    // The format string receives MIN_AGE_YEARS, so the message shows the number 3.
                    editText.setError(String.format(fieldAgeFormatString, MIN_AGE_YEARS));
                }
            } else {
                editText.setError(null);
                isValid = true;
            }
        }

        return isValid;
    }

    public static boolean validatePasswordAndConfirmation(EditText pass, EditText confirmation) {
        return validatePasswordAndConfirmation(pass,confirmation,true);
    }
    public static boolean validatePasswordAndConfirmation(EditText pass, EditText confirmation, boolean toggleErrorText) {
        boolean isValid = false;

        // Because && short-circuits, a password that is too short leaves the confirmation field
        // unchecked and shows no error on it. On a match nothing is cleared here, because the
        // confirmation's own length check has already cleared its error.
        if(validatePasswordInput(pass,toggleErrorText) && validatePasswordInput(confirmation,toggleErrorText)) {

            if (!pass.getText().toString().equals(confirmation.getText().toString())) {
                if(toggleErrorText) {
                    // A mismatch is reported on the confirmation field, never on the password
                    // field.
                    confirmation.setError(FriiViiApplication.getInstance().getString(R.string.validation_field_password_match));
                }
            } else {
                isValid = true;
            }
        }
        return isValid;
    }




    private static boolean validateMinLength(EditText editText, int minLength, boolean toggleErrorText) {
        boolean isValid = false;
        if(editText !=null) {
            // Example: with minLength 2, "A" fails and the formatted message carries 2, while "Al"
            // passes and its error is cleared.
            if (editText.getText().toString().length() < minLength) {
                if(toggleErrorText) {
                    String stringFormat = FriiViiApplication.getInstance().getString(R.string.validation_field_min_length);
                    editText.setError(String.format(stringFormat, minLength));
                }
            } else {
                editText.setError(null);
                isValid = true;
            }

        }
        return isValid;
    }

}

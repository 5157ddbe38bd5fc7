/*
 * Password form built on ProfileDialogBase that overrides send, so OK calls the password request
 * instead of the profile update.
 */
package no.almetia.friivii.dialogs;

import android.content.Context;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.InputValidateUtil;

/**
 * Changes the password: the current one, the new one and its confirmation.
 */
public class ChangePasswordDialog extends ProfileDialogBase {

    public ChangePasswordDialog(Context context, Profile profile, ProfileUpdateListener listener) {
        super(context, R.string.profile_change_password_title, R.layout.dialog_change_password, profile, listener);
    }

    @Override
    protected boolean validateInputs() {
        boolean inputsValid = true;
        // &= instead of && runs every check, so each wrong field is marked, not only the first.
        inputsValid &= InputValidateUtil.validatePasswordInput(getEditText(R.id.profile_current_password));
        inputsValid &= InputValidateUtil.validatePasswordAndConfirmation(getEditText(R.id.profile_password),
                getEditText(R.id.profile_password_confirmation));
        return inputsValid;
    }

    @Override
    protected void send() {
        // readInputs keeps the base no-op, so on success mProfile reaches the listener unchanged.
        ProfileService.getInstance().changePassword(getEditText(R.id.profile_current_password).getText().toString(),
                getEditText(R.id.profile_password).getText().toString(),
                getEditText(R.id.profile_password_confirmation).getText().toString(), this);
    }
}

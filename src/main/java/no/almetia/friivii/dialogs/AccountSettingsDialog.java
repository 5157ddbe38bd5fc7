/*
 * Email form built on ProfileDialogBase: the field is prefilled from the profile and checked on
 * OK. Its value goes into the request and, once the server accepts it, into the shown profile.
 */
package no.almetia.friivii.dialogs;

import android.content.Context;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.utils.InputValidateUtil;

/**
 * Edits the account's email address, which is also the login.
 */
public class AccountSettingsDialog extends ProfileDialogBase {

    public AccountSettingsDialog(Context context, Profile profile, ProfileUpdateListener listener) {
        super(context, R.string.profile_account_settings_title, R.layout.dialog_account_settings, profile, listener);
        getEditText(R.id.profile_email).setText(profile.getEmail());
    }

    @Override
    protected boolean validateInputs() {
        return InputValidateUtil.validateEmailInput(getEditText(R.id.profile_email));
    }

    @Override
    protected void readInputs(Profile profile) {
        // Called twice, first on a fresh Profile for the request and then on mProfile after
        // success.
        profile.setEmail(getEditText(R.id.profile_email).getText().toString());
    }
}

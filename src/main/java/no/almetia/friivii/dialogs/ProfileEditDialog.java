/*
 * Name, phone and birthday form built on ProfileDialogBase. The fields are prefilled from the
 * profile, three of them are checked on OK, and all four go out in the update.
 */
package no.almetia.friivii.dialogs;

import android.content.Context;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.utils.InputValidateUtil;

/**
 * Edits the profile's name, phone and birthday.
 */
public class ProfileEditDialog extends ProfileDialogBase {

    public ProfileEditDialog(Context context, Profile profile, ProfileUpdateListener listener) {
        super(context, R.string.profile_edit_title, R.layout.dialog_profile_edit, profile, listener);
        getEditText(R.id.profile_first_name).setText(profile.getFirstName());
        getEditText(R.id.profile_last_name).setText(profile.getLastName());
        getEditText(R.id.profile_phone).setText(profile.getPhone());
        // The birthday is shown as the stored string, with no date formatting.
        getEditText(R.id.profile_birthday).setText(profile.getBirthday());
    }

    @Override
    protected boolean validateInputs() {
        // Each check runs through &=, so with a bad first name and a bad phone both fields are
        // marked.
        boolean inputsValid = true;
        inputsValid &= InputValidateUtil.validateNameInput(getEditText(R.id.profile_first_name));
        inputsValid &= InputValidateUtil.validateNameInput(getEditText(R.id.profile_last_name));
        inputsValid &= InputValidateUtil.validatePhoneInput(getEditText(R.id.profile_phone));
        return inputsValid;
    }

    @Override
    protected void readInputs(Profile profile) {
        profile.setFirstName(getEditText(R.id.profile_first_name).getText().toString());
        profile.setLastName(getEditText(R.id.profile_last_name).getText().toString());
        profile.setPhone(getEditText(R.id.profile_phone).getText().toString());
        // Runs on a fresh Profile for the request and again on mProfile once the server answers,
        // so the shown profile gets the same four values; the birthday goes out as typed, since
        // validateInputs does not check it.
        profile.setBirthday(getEditText(R.id.profile_birthday).getText().toString());
    }
}

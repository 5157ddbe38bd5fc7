package no.almetia.friivii.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.DialogUtils;

/**
 * A profile dialog: a form in an alert dialog whose OK checks the input and sends it. The dialog
 * stays open until the server has answered; on success the listener gets the profile.
 */
public abstract class ProfileDialogBase extends AlertDialog implements ProfileService.ResponseCallback {

    public interface ProfileUpdateListener {
        void onProfileUpdated(Profile newProfile);
    }

    protected final Profile mProfile;
    private final ProfileUpdateListener mListener;
    private ProgressDialog mProgressDialog;
    protected View mView;

    public ProfileDialogBase(Context context, int titleResId, int layoutResId, Profile profile,
                             ProfileUpdateListener listener) {
        super(context);
        mProfile = profile;
        mListener = listener;
        mView = LayoutInflater.from(context).inflate(layoutResId, null);
        setTitle(titleResId);
        setView(mView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (OnClickListener) null);
    }

    @Override
    public void show() {
        super.show();
        // Replaces the default handler, which would close the dialog before the input is checked.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    mProgressDialog = DialogUtils.showProgressDialog(getContext(),
                            R.string.profile_update_title, R.string.profile_update_message);
                    send();
                }
            }
        });
    }

    protected EditText getEditText(int id) {
        return (EditText) mView.findViewById(id);
    }

    protected abstract boolean validateInputs();

    /**
     * Writes the form's values into the given profile.
     */
    protected void readInputs(Profile profile) {
    }

    /**
     * Sends the input; the answer comes to this dialog's ResponseCallback methods. The values go
     * out in a fresh profile, so mProfile takes them only once the server has accepted them.
     */
    protected void send() {
        Profile changes = new Profile();
        readInputs(changes);
        ProfileService.getInstance().updateProfile(changes, mProfile.getClubMemberships(), this);
    }

    @Override
    public void onProfileReceived(Profile profile) {
    }

    @Override
    public void onProfileCreated(Profile profile) {
    }

    @Override
    public void onProfileUpdated() {
        mProgressDialog.dismiss();
        dismiss();
        readInputs(mProfile);
        mListener.onProfileUpdated(mProfile);
    }

    @Override
    public void onError(String errorMessage) {
        mProgressDialog.dismiss();
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Lets the user fill in and save their profile before reaching MainActivity. Shared fields such as
 * mProfile, mCurrentImagePath and mProgressDialog come from ProfileActivityBase; this class
 * supplies the layout, title and login Intent. It loads the current profile into the input fields,
 * and on the profile action it writes the inputs and any picked image back through ProfileService.
 * When the update succeeds, it clears the profile-completion-required setting, dismisses the
 * progress dialog and replaces itself with MainActivity.
 */
package no.almetia.friivii.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.DialogUtils;
import no.almetia.friivii.utils.ImageUtil;

public class CompleteProfileActivity extends ProfileActivityBase {

    /**
     * A profile image URL ending in this path counts as the default picture, and in that case the
     * image frame stays visible.
     */
    private static final String DEFAULT_IMAGE_URL = "/assets/defaults/thumb_default_user_image.png";
    protected ProgressDialog mUpdateProfileDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the user profile
        ProfileService.getInstance().getProfile(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, this.getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void setupViews() {
        setContentView(R.layout.activity_complete_profile);
        super.setupViews();

    }

    @Override
    protected int getTitleResId() {
        return R.string.complete_profile_title;
    }

    @Override
    protected Intent getLoginActivityIntent() {
        return new Intent(this, LoginActivity.class);
    }

    @Override
    protected void executeProfileAction() {
        updateProfile();
    }

    private void updateProfile() {
        updateProfileFromInputs();

        // Check if user selected a new profile image
        if(mCurrentImagePath != null) {
            // The raw path is stored as the image, while the image URL gets a file: prefix; for
            // example, /sdcard/p.jpg becomes file:/sdcard/p.jpg.
            mProfile.setImage(mCurrentImagePath);

            // Set image url to the local file path.
            mProfile.setImageUrl("file:" + mCurrentImagePath);
        }

        // The reply comes back to this activity as onProfileUpdated or onError; the progress
        // dialog shown next is dismissed in onProfileUpdated.
        ProfileService.getInstance().updateProfile(mProfile, mProfile.getClubMemberships(), this);
        showUpdateProfileProgress();
    }

    private void updateProfileFromInputs() {
        // When no profile has been delivered yet, a new one is built from the inputs alone, so
        // saving still works.
        if(mProfile == null) {
            mProfile = new Profile();
        }
        mProfile.setFirstName(getEditTextValue(R.id.profile_first_name));
        mProfile.setLastName(getEditTextValue(R.id.profile_last_name));
        mProfile.setEmail(getEditTextValue(R.id.profile_email));
        mProfile.setPhone(getEditTextValue(R.id.profile_phone));
        mProfile.setBirthday(getEditTextValue(R.id.profile_birthday));
    }


    @Override
    public void onProfileReceived(Profile profile) {
        mProfile = profile;

        if((mProfile != null) && (mProfile.getImageUrl() != null)) {
            ImageUtil.loadProfileImage(this, mProfile.getImageUrl(), mImageViewProfile);
            // With the user's own picture the frame becomes INVISIBLE, which keeps its space in
            // the layout; a URL ending in DEFAULT_IMAGE_URL leaves the frame VISIBLE.
            mProfileImageFrame.setVisibility(mProfile.getImageUrl().endsWith(DEFAULT_IMAGE_URL) ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            // A missing profile or a missing URL is treated like the default picture.
            mProfileImageFrame.setVisibility(View.VISIBLE);
        }

        // Nothing cached yet: the fields wait for the server's copy.
        if(profile == null) {
            return;
        }

        // populate fields
        setEditTextValue(profile.getFirstName(), R.id.profile_first_name);
        setEditTextValue(profile.getLastName(), R.id.profile_last_name);
        setEditTextValue(profile.getEmail(), R.id.profile_email);
        setEditTextValue(profile.getPhone(), R.id.profile_phone);
        // DateUtil converts the birthday into the edit field's format, while
        // updateProfileFromInputs sends the field text back without converting it.
        setEditTextValue(DateUtil.reFormatDateForBirthdayEdit(profile.getBirthday()), R.id.profile_birthday);

    }

    @Override
    public void onProfileUpdated() {
        Toast.makeText(mImageViewProfile.getContext(), getString(R.string.dialog_profile_update_success),
                Toast.LENGTH_SHORT).show();

        // The dialog may already be gone, so it is dismissed only while showing, and the reference
        // is dropped either way.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        // Profile is complete now
        FriiViiApplication.getInstance().getSettings().setProfileCompletionRequired(false);

        startMainActivity();
    }

    private void showUpdateProfileProgress() {
        mProgressDialog = DialogUtils.showProgressDialog(this,
                R.string.dialog_update_profile_title, R.string.dialog_update_profile_message);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void showChooseClubScreen() {
        Intent intent = new Intent(this, ChooseClubActivity.class);
        // The roles list is built in the same order as mClubIds by looking up mClubRoles with each
        // id, so ChooseClubActivity receives parallel lists. With no ids, neither extra is sent
        // and nothing is preselected.
        if(mClubIds != null && !mClubIds.isEmpty()) {
            intent.putExtra(ChooseClubActivity.EXTRA_CLUB_IDS, mClubIds);
            ArrayList<String> clubRoles = new ArrayList<String>();
            for(Integer clubId : mClubIds) {
                clubRoles.add(mClubRoles.get(clubId));
            }
            intent.putExtra(ChooseClubActivity.EXTRA_CLUB_ROLES, clubRoles);
        }
        // The picked clubs come back as the result for REQUEST_CHOOSE_CLUB.
        startActivityForResult(intent, REQUEST_CHOOSE_CLUB);
    }

}

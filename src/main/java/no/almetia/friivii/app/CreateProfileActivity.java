/*
 * Sign-up screen that collects profile fields, two password fields, a terms checkbox and club
 * choices, then asks ProfileService to create the account. It overrides hooks of
 * ProfileActivityBase: setupViews builds the layout, the validate methods check input, and
 * executeProfileAction builds a Profile and sends it. The result comes back on the ProfileService
 * callbacks. onProfileCreated stores the confirmation flag, the completion flag and the auth token
 * in the application settings, then moves on to the confirm, complete or main screen and closes
 * this one. The password fields and terms checkbox survive rotation through their own bundle keys.
 */
package no.almetia.friivii.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.models.ClubMembership;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.LoginService;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.DialogUtils;
import no.almetia.friivii.utils.InputValidateUtil;

public class CreateProfileActivity extends ProfileActivityBase implements
		View.OnClickListener, ProfileService.ResponseCallback,
		LoginService.ResponseCallback,
		View.OnFocusChangeListener {
	protected final static String BUNDLE_PASSWORD = "BUNDLE_PASSWORD";
	protected final static String BUNDLE_CONFIRM_PASSWORD = "BUNDLE_CONFIRM_PASSWORD";
	protected final static String BUNDLE_ACCEPT_TERMS = "BUNDLE_ACCEPT_TERMS";

	private ProgressDialog mLoginDialog;

	private CheckBox mAcceptTermsCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super runs first so the base class saves its own fields into the same bundle before the
		// password and terms entries are added.
		super.onSaveInstanceState(outState);

		// Password fields and the terms checkbox are saved manually
		outState.putString(BUNDLE_PASSWORD,
				getEditTextValue(R.id.profile_password));
		outState.putString(BUNDLE_CONFIRM_PASSWORD,
				getEditTextValue(R.id.profile_confirm_password));
		outState.putBoolean(BUNDLE_ACCEPT_TERMS,
				mAcceptTermsCheckBox.isChecked());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Missing keys fall back to an empty string and an unchecked box, so the fields are never
		// restored as null.
		if (savedInstanceState != null) {
			setEditTextValue(savedInstanceState.getString(BUNDLE_PASSWORD, ""),
					R.id.profile_password);
			setEditTextValue(
					savedInstanceState.getString(BUNDLE_CONFIRM_PASSWORD, ""),
					R.id.profile_confirm_password);
			mAcceptTermsCheckBox.setChecked(savedInstanceState.getBoolean(
					BUNDLE_ACCEPT_TERMS, false));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop; each start needs its matching stop.
		EasyTracker.getInstance(this).activityStart(this);

		// setup GA
		FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME,
				this.getClass().getSimpleName());
		// The screen name is set on the shared tracker before the hit is sent, so this app-view
		// hit is reported as "CreateProfileActivity".
		FriiViiApplication.getGaTracker().send(
				MapBuilder.createAppView().build());
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void setupViews() {
		// The layout must be set before super.setupViews() and the findViewById calls below,
		// because lookups return null until a content view exists.
		setContentView(R.layout.activity_create_profile);

		super.setupViews();

		TextView linkTerms = (TextView) findViewById(R.id.profile_terms_link);

		// The null check lets a layout without the terms link still load; fromHtml renders the
		// markup in the string resource.
		if (linkTerms != null) {
			linkTerms.setText(Html
					.fromHtml(getString(R.string.profile_create_terms_link)));
		}

		// onSaveInstanceState, onRestoreInstanceState and validateAllInputs all dereference this
		// field, so they rely on setupViews having run first.
		mAcceptTermsCheckBox = (CheckBox) findViewById(R.id.profile_terms);
	}

	@Override
	protected void setupInputListeners() {
		super.setupInputListeners();
		setupInputListener(R.id.profile_password);
		setupInputListener(R.id.profile_confirm_password);
	}

	@Override
	protected void executeProfileAction() {
		createProfile();
	}

	/**
	 * Sends the request asynchronously; the outcome arrives later through onProfileCreated or
	 * onError, which dismiss the dialog shown at the end.
	 */
	private void createProfile() {

		// create models and populate them with input data from screen
		mProfile = createProfileFromInputs();

		// A chosen image path such as "/sdcard/a.jpg" is stored as is and also as the URL
		// "file:/sdcard/a.jpg".
		if (mCurrentImagePath != null) {
			mProfile.setImage(mCurrentImagePath);
			// create URL in advance, so that image can be loaded from
			// the file
			mProfile.setImageUrl("file:" + mCurrentImagePath);
		}

		List<ClubMembership> clubMembershipList = getClubMemberships();

		// The array is sized to the list, so two memberships give a length-2 array and no
		// memberships give an empty array rather than null.
		ClubMembership[] clubMemberships = new ClubMembership[clubMembershipList
				.size()];
		clubMembershipList.toArray(clubMemberships);
		String password = getEditTextValue(R.id.profile_password);
		String confirmPassword = getEditTextValue(R.id.profile_confirm_password);

		// send create request to API
		ProfileService.getInstance().createProfile(mProfile, password,
				confirmPassword, clubMemberships, this);

		// show progress
		showProgressDialog();

	}

	/**
	 * Only the five text fields are copied here; createProfile adds the image and the club
	 * memberships afterwards.
	 */
	private Profile createProfileFromInputs() {

		Profile profile = new Profile();
		profile.setFirstName(getEditTextValue(R.id.profile_first_name));
		profile.setLastName(getEditTextValue(R.id.profile_last_name));
		profile.setEmail(getEditTextValue(R.id.profile_email));
		profile.setPhone(getEditTextValue(R.id.profile_phone));
		profile.setBirthday(getEditTextValue(R.id.profile_birthday));

		return profile;
	}

	@Override
	protected boolean validateAllInputs(boolean setError) {
		// Each check is combined with &=, so every validator still runs after one fails and each
		// field can show its own error when setError is true. For example, a bad password gives
		// false, and the confirmation is still checked.
		boolean allValid = false;

		// validate inputs
		allValid = super.validateAllInputs(setError);

		// check for password and confirm password
		allValid &= validateInput(R.id.profile_password, setError);
		// The confirmation is validated against the password field, not on its own.
		allValid &= validateInput(R.id.profile_confirm_password, setError);

		// Check is user accepted terms & policy
		if (mAcceptTermsCheckBox.isChecked()) {
			allValid = allValid && mAcceptTermsCheckBox.isChecked();
		} else {
			// An unchecked box always forces false and shows the toast, whatever setError says.
			allValid = false;
			Toast.makeText(this, R.string.profile_create_accept_terms,
					Toast.LENGTH_SHORT).show();
		}

		return allValid;
	}

	@Override
	protected boolean validateInput(int id, boolean setError) {
		boolean isValid = false;

		// Only the two password ids are handled here; every other id goes to the base class
		// validator.
		switch (id) {
		case R.id.profile_password:
			isValid = InputValidateUtil.validatePasswordInput(
					getEditTextById(id), setError);
			break;
		case R.id.profile_confirm_password:
			isValid = InputValidateUtil.validatePasswordAndConfirmation(
					getEditTextById(R.id.profile_password),
					getEditTextById(R.id.profile_confirm_password), setError);
			break;
		default:
			isValid = super.validateInput(id, setError);
			break;
		}

		return isValid;
	}

	private void showProgressDialog() {
		// The dialog is kept in the base class field that onProfileCreated and onError dismiss.
		mProgressDialog = DialogUtils
				.showProgressDialog(this, R.string.dialog_create_profile_title,
						R.string.dialog_create_profile_message);
	}

	@Override
	public void onProfileReceived(Profile profile) {

	}

	@Override
	public void onProfileUpdated() {

	}

	@Override
	public void onProfileCreated(Profile profile) {

		// Assumes showProgressDialog ran when the request was sent.
		mProgressDialog.dismiss();
		FriiViiApplication app = FriiViiApplication.getInstance();
		// The confirmation flag and the auth token are stored before branching so LoginActivity
		// can route a later start and ConfirmUserActivity can ask for the profile.
		app.getSettings().setUserConfirmationRequired(!profile.isConfirmed());
		app.getSettings().setProfileCompletionRequired(profile.isCompletionRequired());
		app.setAuthenticationToken(profile.getAuthToken());
		// Unconfirmed goes to ConfirmUserActivity. Confirmed with completion required goes to
		// CompleteProfileActivity. Confirmed otherwise goes to MainActivity.
		if (profile.isConfirmed()) {
			if (profile != null) {
				if (profile.isCompletionRequired()) {
					FriiViiApplication.getInstance().getSettings()
							.setProfileCompletionRequired(true);
					startCompleteProfileActivity();
				} else {
					startMainActivity();
				}
			}
		} else {
			startConfirmProfileActivity();
		}
	}

	@Override
	public void onError(String errorMessage) {
		// remove progress
		mProgressDialog.dismiss();

		// The login dialog is checked for null because nothing on this screen creates it.
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
		}

		// show error message in a Toast
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLoginSuccessful(Profile profile) {
		// remove progress
		mLoginDialog.dismiss();
	}

	private void startMainActivity() {
		// start main activity
		Intent loginIntent = new Intent(this, MainActivity.class);
		startActivity(loginIntent);
		// finish() takes the sign-up screen off the back stack, so Back from the next screen does
		// not return here.
		finish();
	}

	private void startConfirmProfileActivity() {
		Intent loginIntent = new Intent(this, ConfirmUserActivity.class);
		startActivity(loginIntent);
		finish();
	}

	private void startCompleteProfileActivity() {
		// start completion activity
		Intent loginIntent = new Intent(this, CompleteProfileActivity.class);
		startActivity(loginIntent);
		finish();
	}

	@Override
	protected Intent getLoginActivityIntent() {
		return new Intent(this, LoginActivity.class);
	}

	@Override
	protected int getTitleResId() {
		return R.string.profile_create_title;
	}

	/**
	 * Roles are looked up per club id in list order, so EXTRA_CLUB_ROLES[i] belongs to
	 * EXTRA_CLUB_IDS[i]. With no clubs selected, neither extra is sent. The result comes back with
	 * request code REQUEST_CHOOSE_CLUB.
	 */
	@Override
	protected void showChooseClubScreen() {
		Intent i = new Intent(this, ChooseClubActivity.class);
		if (mClubIds != null && !mClubIds.isEmpty()){
			i.putExtra(ChooseClubActivity.EXTRA_CLUB_IDS, mClubIds);
			ArrayList<String> clubRoles = new ArrayList<String>();
			for (Integer clubId : mClubIds) {
				// Roles are read by club id, so the roles list keeps the same order as mClubIds.
				clubRoles.add(mClubRoles.get(clubId));
			}
			i.putExtra(ChooseClubActivity.EXTRA_CLUB_ROLES, clubRoles);
		}
		startActivityForResult(i, REQUEST_CHOOSE_CLUB);
	}
}

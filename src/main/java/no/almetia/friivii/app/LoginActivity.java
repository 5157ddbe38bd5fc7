/*
 * Login screen. On create it builds the form and, when a stored auth token exists, skips straight
 * to the confirmation or main screen. The login button lowercases the email, validates both
 * fields, calls LoginService with this activity as callback and shows a progress dialog.
 * onLoginSuccessful stores the flags and token and picks the next screen. onError shows the
 * message in the error text view. A field that loses focus is validated right away.
 */
package no.almetia.friivii.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;

import no.almetia.friivii.dialogs.ResetPasswordDialog;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.LoginService;
import no.almetia.friivii.utils.ApplicationSettings;
import no.almetia.friivii.utils.DialogUtils;
import no.almetia.friivii.utils.InputValidateUtil;
import no.almetia.friivii.utils.NetworkUtils;

public class LoginActivity extends Activity implements View.OnClickListener, LoginService.ResponseCallback,
		View.OnFocusChangeListener {
	private EditText mInputEmail;
	private EditText mInputPassword;
	private TextView mErrorText;
	private ProgressDialog mProgressDialog;
	private String mLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		Crashlytics.start(this);

		setContentView(R.layout.activity_login);

		mErrorText = (TextView) findViewById(R.id.txtLoginError);
		mInputEmail = (EditText) findViewById(R.id.edLogin);
		mInputEmail.setOnFocusChangeListener(this);
		mInputPassword = (EditText) findViewById(R.id.edPassword);
		mInputPassword.setOnFocusChangeListener(this);

		setupButtonClickListeners();

		// If auth token is available then login was previously successful, so
		// skip the login screen
		FriiViiApplication app = FriiViiApplication.getInstance();
		String authToken = app.getAuthenticationToken();
		// A null or empty token leaves the user on the login form. Otherwise only the confirmation
		// flag picks the target, and the start methods call finish() so this screen closes.
		if (authToken != null && !authToken.isEmpty()) {

			if (app.getSettings().isUserConfirmationRequired()) {
				startConfirmProfileActivity();
			} else {
				startMainActivity();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// ////////////////////////////////////////////////////
	// /// ON CLICK LISTENER
	// ////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		// All three buttons need a connection; offline, a click only shows the toast.
		if (NetworkUtils.isNetworkAvailable(this)) {
			// Which button was clicked?
			if (v.getId() == R.id.login_button_login) {
				// Get login data
				mLogin = mInputEmail.getText().toString().toLowerCase();
				// Mixed-case input such as "AbC" is sent as "abc", while the password is sent
				// exactly as typed.
				String password = mInputPassword.getText().toString();
				
				// When validation fails, no request is sent and no progress dialog appears.
				if (validateInputs()) {
					// Perform login service
					LoginService.getInstance().performLogin(mLogin, password, this);
					showLoginProgress();
				}
			} else if (v.getId() == R.id.login_button_create_account) {
				startCreateProfileActivity();
			} else if (v.getId() == R.id.txt_forgot_password) {
				ResetPasswordDialog dialog = new ResetPasswordDialog();
				Bundle bundle = new Bundle();
				// The reset dialog gets the email as typed, not lowercased.
				bundle.putString("BUNDLE_EDIT_TEXT", mInputEmail.getText().toString());
				dialog.setArguments(bundle);
				dialog.show(getFragmentManager(), null);
			}
		} else {
			Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean validateInputs() {
		boolean inputsValid = true;

		// &= runs both validators even when the first fails, so both fields get checked.
		inputsValid &= InputValidateUtil.validateInput(mInputEmail);
		inputsValid &= InputValidateUtil.validatePasswordInput(mInputPassword);

		return inputsValid;
	}

	private void startCreateProfileActivity() {
		// Create an intent, that will start new activity
		Intent intent = new Intent(this, CreateProfileActivity.class);
		startActivity(intent);

		// Finish current activity
		finish();
	}

	private void startMainActivity() {

		// start main activity
		Intent loginIntent = new Intent(this, MainActivity.class);

		FriiViiApplication app = FriiViiApplication.getInstance();

		ApplicationSettings settings = app.getSettings();
		// The help overlay extra is added only when the settings report a first launch, and
		// setFirstLaunchToken is called in the same branch.
		if (settings.isFirstLaunch()) {
			loginIntent.putExtra(MainActivity.EXTRA_SHOW_HELP_OVERLAY, true);
			settings.setFirstLaunchToken();
		}

		startActivity(loginIntent);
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

	private void setupButtonClickListeners() {
		// Attach listener to a login button
		Button btnLogin = (Button) findViewById(R.id.login_button_login);
		btnLogin.setOnClickListener(this);

		Button btnCreateAccount = (Button) findViewById(R.id.login_button_create_account);
		btnCreateAccount.setOnClickListener(this);
		
		View forgotPassView = findViewById(R.id.txt_forgot_password);
		forgotPassView.setOnClickListener(this);
	}

	private void showLoginProgress() {
		mProgressDialog = DialogUtils.showProgressDialog(this, R.string.dialog_login_progress_title,
				R.string.dialog_login_progress_message);
	}

	@Override
	public void onLoginSuccessful(Profile profile) {
		// remove progress
		mProgressDialog.dismiss();

		FriiViiApplication app = FriiViiApplication.getInstance();
		// Same routing as sign-up. The token is stored for every profile, so the confirmation
		// screen can ask for the profile; completion takes precedence over the main screen.
		app.getSettings().setUserConfirmationRequired(!profile.isConfirmed());
		app.getSettings().setProfileCompletionRequired(profile.isCompletionRequired());
		app.setAuthenticationToken(profile.getAuthToken());
		// Completion takes precedence over the main screen only for confirmed profiles;
		// unconfirmed ones always go to ConfirmUserActivity.
		if (profile.isConfirmed()) {
			if (profile != null) {
				if (profile.isCompletionRequired()) {
					FriiViiApplication.getInstance().getSettings().setProfileCompletionRequired(true);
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

		// When the network is still up, the service's message is shown; when it is not, the fixed
		// no-connection text is shown instead.
		if (NetworkUtils.isNetworkAvailable(this)) {
			mErrorText.setText(errorMessage);
		} else {
			mErrorText.setText(getString(R.string.error_no_connection));
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Validation runs only when a field loses focus; other view ids are ignored.
		if (!hasFocus) {
			switch (v.getId()) {
			case R.id.edLogin:
				InputValidateUtil.validateInput(mInputEmail);
				break;
			case R.id.edPassword:
				InputValidateUtil.validatePasswordInput(mInputPassword);
				break;
			}
		}
	}
}

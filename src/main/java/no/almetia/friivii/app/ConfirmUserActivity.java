/*
 * Keeps the user on a waiting screen until their account reads as confirmed, then opens
 * MainActivity. Each resume asks ProfileService for the profile, stores in ApplicationSettings
 * whether confirmation is still required, and leaves once it is not. The link asks the service to
 * resend the confirmation email.
 */
package no.almetia.friivii.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import no.almetia.friivii.models.Profile;
import no.almetia.friivii.services.ProfileService;
import no.almetia.friivii.utils.ApplicationSettings;

public class ConfirmUserActivity extends Activity implements ProfileService.ResponseCallback,
        View.OnClickListener, ProfileService.UserConfirmationResponseCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_user);
        setupActionBar();

        View sendEmailLink = findViewById(R.id.confirm_account_link);
        sendEmailLink.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // The check runs on every resume, not only in onCreate, so a confirmation made while the
        // app was in the background is seen on return.
        super.onResume();
        // Get the user profile to check current confirmation status
        ProfileService.getInstance().getProfile(this);
    }

    public void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().
                getDrawable(R.color.action_bar_background));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(R.string.action_bar_title_home);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        ApplicationSettings settings = FriiViiApplication.getInstance().getSettings();
        // The help overlay is requested only on first launch, and the first-launch token is set
        // right after.
        if (settings.isFirstLaunch()) {
            intent.putExtra(MainActivity.EXTRA_SHOW_HELP_OVERLAY, true);
            settings.setFirstLaunchToken();
        }
        startActivity(intent);
        // finish removes this screen, so pressing back in MainActivity does not return here.
        finish();
    }

    @Override
    public void onProfileReceived(Profile profile) {
        // A null profile leaves both the settings and the screen unchanged.
        if(profile != null) {
            ApplicationSettings settings = FriiViiApplication.getInstance().getSettings();
            // The setting is written before the check, so it reflects the latest profile even when
            // the user stays on this screen.
            settings.setUserConfirmationRequired(!profile.isConfirmed());
            if (!settings.isUserConfirmationRequired()) {
                startMainActivity();
            }
        }
    }

    @Override
    public void onProfileUpdated() {
    }

    @Override
    public void onProfileCreated(Profile profile) {
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.confirm_account_link) {
            ProfileService.getInstance().resendConfirmation(this);
        }
    }

    @Override
    public void onConfirmationSent() {
        Toast.makeText(this, getString(R.string.confirm_email_sent), Toast.LENGTH_LONG).show();
    }
}

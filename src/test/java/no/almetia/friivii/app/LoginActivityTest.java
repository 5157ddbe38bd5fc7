/*
 * Drives LoginActivity's form against AppTestCase's backend replacement with seeded accounts: a
 * complete user, a wrong password, empty fields and an unconfirmed user. Each test fills the
 * fields, clicks login and runs the main looper until a start or an error text appears. It then
 * checks the started intent, the stored profile, the application's token and its settings.
 */
package no.almetia.friivii.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Profile;

/**
 * Logging in from the launcher.
 */
public class LoginActivityTest extends AppTestCase {

    /**
     * Unlike AppTestCase.logIn, this neither clears earlier starts nor waits, so each test awaits
     * what it needs.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.edPassword)).setText(password);
        activity.findViewById(R.id.login_button_login).performClick();
        return activity;
    }

    @Test
    public void theLauncherIsTheLoginForm() {
        // The package manager's launch intent proves that the manifest makes LoginActivity the
        // launcher.
        Intent launch = FriiViiApplication.getInstance().getPackageManager()
                .getLaunchIntentForPackage(FriiViiApplication.getInstance().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.edLogin).isShown());
        assertTrue(activity.findViewById(R.id.edPassword).isShown());
        assertTrue(activity.findViewById(R.id.login_button_login).isShown());
    }

    @Test
    public void loginSavesTheProfileAndOpensTheMainScreenWithHelp() throws Exception {
        // The capitalised address still logs in.
        LoginActivity activity = login("Ola@example.com", "secret1");
        // Peek leaves the intent on the list for getNextStartedActivity below to take.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_SHOW_HELP_OVERLAY", false));
        // The profile is read back from the local database under id 1; its token must equal the
        // one the application now holds.
        Profile profile = DatabaseHelperFactory.getHelper().getProfileDao().queryForId(1);
        assertEquals("Ola", profile.getFirstName());
        assertEquals(profile.getAuthToken(), FriiViiApplication.getInstance().getAuthenticationToken());

        // a stored token skips the form, and the help is shown only once
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Read without waiting: with the token stored, setup alone starts the main screen.
        Intent skip = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), skip.getComponent().getClassName());
        assertTrue(!skip.hasExtra("EXTRA_SHOW_HELP_OVERLAY"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity activity = login("ola@example.com", "wrong");
        TextView error = activity.findViewById(R.id.txtLoginError);
        // The server's error arrives through the looper, so the text is awaited before the checks.
        await(() -> error.getText().length() > 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty token shows that the failed login stored nothing.
        assertTrue(FriiViiApplication.getInstance().getAuthenticationToken().isEmpty());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        LoginActivity activity = login("", "");
        // Both fields are marked at once, not just the first empty one.
        assertNotNull(((EditText) activity.findViewById(R.id.edLogin)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.edPassword)).getError());
        // Checked right after the click, with no await, since the empty fields stop the login
        // before any start.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unconfirmedUserGoesToConfirmation() {
        LoginActivity activity = login("kari@example.com", "secret2");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ConfirmUserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The application's settings now record that confirmation is required.
        assertTrue(FriiViiApplication.getInstance().getSettings().isUserConfirmationRequired());
    }
}

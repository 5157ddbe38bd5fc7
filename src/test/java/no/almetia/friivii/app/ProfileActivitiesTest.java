/*
 * Drives the account screens end to end under Robolectric. Each test builds its starting activity,
 * fills fields through the small helpers and follows each started activity with next, which checks
 * the target class and builds that activity from the captured intent. A child screen's result is
 * handed back by hand with receiveResult, because nothing here returns it on its own. Several
 * tests clear the application's data and log in again, so their assertions read what the backend
 * replacement kept rather than the local cache.
 */
package no.almetia.friivii.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Profile;

/**
 * Creating, confirming and completing an account, as the login screen leads there.
 */
public class ProfileActivitiesTest extends AppTestCase {

    /**
     * Sets the text directly, as typing would end up. A view that is not an EditText throws
     * ClassCastException, and an id absent from the layout gives null and so a
     * NullPointerException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The accept button sits in the action bar's custom view, not in the content layout, so it is
     * reached through getActionBar(). That needs an action bar with a custom view set, or the
     * chain throws NullPointerException.
     */
    private static void accept(Activity activity) {
        activity.getActionBar().getCustomView().findViewById(R.id.action_bar_accept).performClick();
    }

    /**
     * Waits for the activity to start another and consumes that intent, so a later call sees the
     * following start. It checks that the intent targets cls, then builds and sets up that
     * activity from the same intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peek rather than get, so waiting leaves the intent queued for the next line to take.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void createAccountWithAClubThenConfirmAndGoOn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The create-account button must start CreateProfileActivity; next fails on any other
        // class.
        login.findViewById(R.id.login_button_create_account).performClick();
        CreateProfileActivity create = next(login, CreateProfileActivity.class);

        type(create, R.id.profile_first_name, "Nora");
        type(create, R.id.profile_last_name, "Berg");
        type(create, R.id.profile_email, "nora@example.com");
        type(create, R.id.profile_phone, "12345678");
        type(create, R.id.profile_birthday, "05 Mar 1990");
        type(create, R.id.profile_password, "secret9");
        // Both passwords match and the terms box is ticked next, since the second test shows that
        // accepting without the terms only raises a toast and starts nothing.
        type(create, R.id.profile_confirm_password, "secret9");
        ((CheckBox) create.findViewById(R.id.profile_terms)).setChecked(true);

        // choose the first club, keeping the role the chooser offers
        create.findViewById(R.id.profile_add_club).performClick();
        ChooseClubActivity choose = next(create, ChooseClubActivity.class);
        ListView clubs = choose.findViewById(R.id.list_view);
        // The club list may fill after setup, so no row is built until the adapter has items.
        await(() -> clubs.getAdapter().getCount() > 0);
        // getView with a null convertView builds the row for position 0 without the list having
        // been laid out. Clicking its checkbox opens the role dialog.
        clubs.getAdapter().getView(0, null, clubs).findViewById(R.id.checkbox).performClick();
        // Confirming the dialog unchanged keeps the role the chooser offers by default.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs posted main-thread work so the choice is recorded before going back.
        ShadowLooper.idleMainLooper();
        // Going back is what sets the chooser's result intent, which the next line reads.
        choose.onBackPressed();
        // Robolectric matches this request intent against the one started for result to find its
        // request code, so it must name the same component. It then passes the chooser's result to
        // onActivityResult.
        shadowOf(create).receiveResult(new Intent(create, ChooseClubActivity.class), Activity.RESULT_OK,
                shadowOf(choose).getResultIntent());
        // One row in the clubs list means the single chosen club was added.
        await(() -> ((android.view.ViewGroup) create.findViewById(R.id.profile_clubs_list)).getChildCount() == 1);

        accept(create);
        // Accepting a valid form with a club is expected to lead to the confirmation screen.
        ConfirmUserActivity confirm = next(create, ConfirmUserActivity.class);

        // resend the confirmation; once the account is confirmed the app goes on
        confirm.findViewById(R.id.confirm_account_link).performClick();
        // The toast is compared with the string resource, so a change of wording in the resources
        // does not break the test.
        await(() -> confirm.getString(R.string.confirm_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Calling onResume again runs the check that moves on; next then requires MainActivity to
        // be the next started activity, and the settings flag must be cleared.
        confirm.onResume();
        assertNotNull(next(confirm, MainActivity.class));
        assertFalse(FriiViiApplication.getInstance().getSettings().isUserConfirmationRequired());

        // the server holds the new account with its club
        FriiViiApplication.getInstance().clearApplicationData();
        // A fresh login after clearing local data reloads the profile, so the assertions below see
        // what the server kept.
        logIn("nora@example.com", "secret9");
        // The logged-in profile is read back under id 1, as elsewhere in these tests.
        Profile profile = DatabaseHelperFactory.getHelper().getProfileDao().queryForId(1);
        assertEquals("Berg", profile.getLastName());
        assertEquals(1, profile.getMemberships().size());
    }

    @Test
    public void createAccountNeedsTheTermsAndValidFields() {
        // Built directly, without the login screen, because only the form's checks are tested.
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        type(create, R.id.profile_email, "not-an-email");
        // One accept reports both problems, the terms toast and the email field's error, so the
        // checks do not stop at the first failure.
        accept(create);
        assertEquals(create.getString(R.string.profile_create_accept_terms), ShadowToast.getTextOfLatestToast());
        assertNotNull(((EditText) create.findViewById(R.id.profile_email)).getError());
        // Peek, not get, so nothing is consumed; null means the form never left the screen.
        assertNull(shadowOf(create).peekNextStartedActivity());
    }

    @Test
    public void incompleteProfileIsCompletedBeforeTheMainScreen() throws Exception {
        // This account's profile lacks fields, so logging in leaves the completion flag set.
        logIn("per@example.com", "secret3");
        assertTrue(FriiViiApplication.getInstance().getSettings().isProfileCompletionRequired());
        ActivityController<CompleteProfileActivity> controller = Robolectric.buildActivity(CompleteProfileActivity.class).setup();
        CompleteProfileActivity complete = controller.get();
        // The first name comes from the server after setup, so the form is edited only once it is
        // filled in.
        await(() -> ((EditText) complete.findViewById(R.id.profile_first_name)).length() > 0);

        type(complete, R.id.profile_last_name, "Hansen");
        type(complete, R.id.profile_phone, "87654321");
        type(complete, R.id.profile_birthday, "01 Jan 1980");
        forgetStarts(complete); // the login's start of this screen would pass for the accept's
        accept(complete);
        // Accepting the completed form must lead to MainActivity and clear the completion flag.
        assertNotNull(next(complete, MainActivity.class));
        assertFalse(FriiViiApplication.getInstance().getSettings().isProfileCompletionRequired());

        // A fresh login must find the profile complete, which shows the completion reached the
        // server and not only the local settings.
        FriiViiApplication.getInstance().clearApplicationData();
        logIn("per@example.com", "secret3");
        assertFalse(FriiViiApplication.getInstance().getSettings().isProfileCompletionRequired());
        assertEquals("Hansen", DatabaseHelperFactory.getHelper().getProfileDao().queryForId(1).getLastName());
    }

    @Test
    public void chosenRolesStayWithTheirClubsWhenTheScreenTurns() {
        // The controller is kept so the activity can be recreated later, as when the screen turns.
        ActivityController<CreateProfileActivity> controller = Robolectric.buildActivity(CreateProfileActivity.class).setup();
        CreateProfileActivity create = controller.get();
        create.findViewById(R.id.profile_add_club).performClick();
        ChooseClubActivity choose = next(create, ChooseClubActivity.class);
        ListView clubs = choose.findViewById(R.id.list_view);
        // At least two clubs are needed, one for each role chosen below.
        await(() -> clubs.getAdapter().getCount() > 1);
        // the first club as a member, the second with the supporter role the chooser offers
        clubs.getAdapter().getView(0, null, clubs).findViewById(R.id.checkbox).performClick();
        AlertDialog role = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the role dialog is the member role, as the expected text below shows.
        shadowOf(role).clickOnItem(0);
        role.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second club's dialog is confirmed unchanged, which keeps the supporter role it
        // offers.
        clubs.getAdapter().getView(1, null, clubs).findViewById(R.id.checkbox).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        choose.onBackPressed();
        shadowOf(create).receiveResult(new Intent(create, ChooseClubActivity.class), Activity.RESULT_OK,
                shadowOf(choose).getResultIntent());
        // The expected string pairs each club with its role, in the order the clubs were chosen.
        assertEquals("Elverum Skytterlag|Member|Hamar Skytterlag|Supporter", text(create.findViewById(R.id.profile_clubs_list)));

        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // chosen roles must survive it.
        controller.recreate();
        // controller.get() now returns the new instance; the old create reference would still show
        // the destroyed views.
        ViewGroup list = controller.get().findViewById(R.id.profile_clubs_list);
        assertEquals("Elverum Skytterlag|Member|Hamar Skytterlag|Supporter", text(list));

        // a tap on a club changes its role, to a coach too
        list.getChildAt(1).performClick();
        // Item 3 is the coach role. The change shows as soon as the item is clicked, with no
        // positive button pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Elverum Skytterlag|Member|Hamar Skytterlag|Coach", text(list));
    }

    @Test
    public void completionWithNothingCachedFillsInTheServersProfileAndKeepsThePickedPhoto() throws Exception {
        // Logging in caches the profile; deleting its row leaves nothing cached, so the screen has
        // to fetch the profile from the server.
        logIn("per@example.com", "secret3");
        DatabaseHelperFactory.getHelper().getProfileDao().deleteById(1);
        CompleteProfileActivity complete = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        // The first name shows only once the server's profile has arrived.
        await(() -> ((EditText) complete.findViewById(R.id.profile_first_name)).length() > 0);
        assertEquals("Per", ((EditText) complete.findViewById(R.id.profile_first_name)).getText().toString());

        // a photo from the gallery is sent as the profile image; the gallery's file stays as it was
        complete.findViewById(R.id.profile_image).performClick();
        // Tapping the image opens a popup menu, and the gallery item is chosen through its
        // listener because the popup is not really shown.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_change_photo_gallery));
        // The gallery pick is started for result, and its intent is kept so the result can be
        // returned against it.
        Intent pick = shadowOf(complete).getNextStartedActivityForResult().intent;
        // A real 60x40 red PNG is written so the app can decode it, and taken keeps its bytes to
        // show later that the file is unchanged.
        File photo = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] taken = Files.readAllBytes(photo.toPath());
        shadowOf(complete).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked file must be byte for byte as before: whatever the app does with the picture
        // does not write back to the gallery's file.
        assertArrayEquals(taken, Files.readAllBytes(photo.toPath()));

        type(complete, R.id.profile_last_name, "Hansen");
        type(complete, R.id.profile_phone, "87654321");
        type(complete, R.id.profile_birthday, "01 Jan 1980");
        forgetStarts(complete); // the login's start of this screen would pass for the accept's
        accept(complete);
        assertNotNull(next(complete, MainActivity.class));
        // The server's profile no longer names the default image, so the picked photo was
        // uploaded.
        assertFalse(callServer("GET", "/profile").contains("thumb_default_user_image"));
    }

    @Test
    public void resetPasswordFromTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login's email field is expected to prefill the reset dialog.
        type(login, R.id.edLogin, "ola@example.com");
        login.findViewById(R.id.txt_forgot_password).performClick();
        // The looper is run so the dialog is showing before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's field has no known id, so it is found by walking the view tree.
        EditText email = findEditText(dialog);
        assertEquals("ola@example.com", email.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the success toast appears.
        await(() -> login.getString(R.string.reset_password_sent).equals(ShadowToast.getTextOfLatestToast()));

        // an unknown address shows the server's error
        login.findViewById(R.id.txt_forgot_password).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(second).setText("nobody@example.com");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This wait passes only on a newer toast with other text than the success one, so the
        // server's error must have been shown.
        await(() -> !login.getString(R.string.reset_password_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Starts from the dialog window's decor view, so the field is found wherever the dialog's
     * layout puts it.
     */
    private static EditText findEditText(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first, with children in index order. Returns the view itself if it is an EditText,
     * otherwise the first one found below it, or null if the tree holds none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

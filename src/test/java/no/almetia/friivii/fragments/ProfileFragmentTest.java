/*
 * Drives the profile screen of MainActivity through its side menu and action-bar popup menu, then
 * checks both what the screen shows and what the test server now holds. openProfile must run first
 * in each test, because it sets the activity and fragment fields that menu, submit, text and
 * chooseClubsAgain read. submit fills a dialog from id/text pairs and presses OK. serverLogin and
 * serverCall query the server directly over HttpURLConnection, so checks on the server's state do
 * not go through the app's own cache. Several tests log out on the server or cut the network to
 * check how refused calls end.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.LoginActivity;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;

/**
 * The profile screen from the side menu: view, edit, image, password, account, clubs, log out.
 */
public class ProfileFragmentTest extends AppTestCase {
    /**
     * Set by openProfile; menu, submit and chooseClubsAgain click on this activity, so they only
     * work after openProfile has run.
     */
    private MainActivity activity;
    /**
     * The fragment found in R.id.frame_main after the side-menu click; text() reads its views, so
     * the reference goes stale if a test navigates away and does not call openProfile again.
     */
    private ProfileFragment fragment;

    private void openProfile(MainActivity main) {
        activity = main;
        activity.findViewById(R.id.side_menu_profile).performClick();
        // The fragment transaction from the click may not have run yet, so the frame is checked
        // until it holds a ProfileFragment.
        await(() -> activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof ProfileFragment);
        fragment = (ProfileFragment) activity.getFragmentManager().findFragmentById(R.id.frame_main);
        LinearLayout list = fragment.getView().findViewById(R.id.profile_clubs_list);
        // At least one membership row means the profile has reached the screen before any test
        // reads or edits it.
        await(() -> list.getChildCount() > 0);
        settle(); // the cached profile shows first; the server's copy is saved after it
    }

    /** Picks an item of the profile menu from the action bar's menu button. */
    private void menu(int itemId) {
        activity.findViewById(R.id.action_bar_menu).performClick();
        // The shadow's latest popup is the one just opened by the click; picking through its
        // listener avoids touching the popup's views.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem returns null for an id that is not in the menu, and the listener is then called
        // with null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Opens a profile dialog from the menu, fills its fields (id, text, ...) and presses OK. */
    private AlertDialog submit(int itemId, Object... fields) {
        menu(itemId);
        // Taken as the latest dialog, so this relies on the menu item showing its dialog before
        // the click returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // fields alternate an Integer view id and its String text, so the count must be even; with
        // an odd count the last i + 1 is past the end and throws ArrayIndexOutOfBoundsException.
        // For example, two values set one field, four set two.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        // Whether the dialog closes is left to its own positive-button handling, so callers check
        // isShowing to tell whether validation let the request through.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** What the server answers for a login with these credentials: the profile, or null. */
    private String serverLogin(String email, String password) {
        // The brackets of the parameter names are percent-encoded as %5B and %5D, and Uri.encode
        // keeps characters such as @ or + in the credentials from being read as query syntax.
        return serverCall("POST", "/login?user%5Blogin%5D=" + Uri.encode(email) + "&user%5Bpassword%5D=" + Uri.encode(password));
    }

    /** The server's answer to a call without a body, or null when it refuses it. */
    private String serverCall(String method, String path) {
        try {
            // server.getUrl() is put in front, so path must begin with a slash and carry its own
            // query string.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
            connection.setRequestMethod(method);
            // Any status other than 200, other 2xx codes included, counts as a refusal and gives
            // null.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body makes next() throw NoSuchElementException.
                return scanner.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            // Rethrown unchecked so callers, such as the lambdas passed to await, need not handle
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void viewShowsProfileAndMemberships() {
        openProfile(startMain());
        assertEquals("Ola Nordmann", text(R.id.profile_name));
        assertEquals("ola@example.com", text(R.id.profile_email));
        assertEquals("+4791234567", text(R.id.profile_phone));
        LinearLayout list = fragment.getView().findViewById(R.id.profile_clubs_list);
        // Two rows is the membership count the other tests start from; the upload and club-choice
        // tests compare against it.
        assertEquals(2, list.getChildCount());
        assertEquals("Elverum Skytterlag", ((TextView) list.getChildAt(0).findViewById(R.id.club_name)).getText().toString());
    }

    @Test
    public void editSendsTheProfile() {
        openProfile(startMain());
        // Only first name and phone change; the shown name then reads "Olav Nordmann", so the
        // screen puts the new first name before the unchanged last name.
        AlertDialog dialog = submit(R.id.action_profile_edit, R.id.profile_first_name, "Olav", R.id.profile_phone, "+4799999999");
        await(() -> !dialog.isShowing());
        assertEquals("Olav Nordmann", text(R.id.profile_name));
        // The server's copy is read by logging in again, whose answer is the stored profile.
        String profile = serverLogin("ola@example.com", "secret1");
        assertTrue(profile.contains("\"first_name\":\"Olav\"") && profile.contains("+4799999999"));
    }

    @Test
    public void editWithTooShortNameIsNotSent() {
        openProfile(startMain());
        // A one-letter first name: the field error, the still-open dialog and the unchanged first
        // name on the server together show no request was sent.
        AlertDialog dialog = submit(R.id.action_profile_edit, R.id.profile_first_name, "O");
        assertNotNull(((EditText) dialog.findViewById(R.id.profile_first_name)).getError());
        assertTrue(dialog.isShowing());
        assertTrue(serverLogin("ola@example.com", "secret1").contains("\"first_name\":\"Ola\""));
    }

    @Test
    public void imageFromTheGalleryIsUploaded() throws Exception {
        logIn("ola@example.com", "secret1");
        // A controller is kept here so the activity can be paused, stopped and restarted around
        // the picked result, as when a gallery app is in front.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openProfile(controller.get());
        menu(R.id.menu_change_photo_gallery);
        // The gallery item starts an activity for result; this recorded intent is handed back to
        // receiveResult so the result matches the request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 40x40 red PNG in a temp file backs the returned Uri, so the fragment has an image
        // it can decode.
        File image = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Kept to check at the end that reading the picked file did not change it.
        byte[] picked = Files.readAllBytes(image.toPath());
        // The result is delivered while the activity is stopped and the activity is then resumed,
        // the order of a real round trip through another app.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        controller.restart().start().resume();
        // the picked image shows at once, and the frame of the default image goes
        ImageView shown = fragment.getView().findViewById(R.id.profile_image);
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.profile_image_frame).getVisibility());
        // The server's profile names the default thumbnail until the upload has landed, so this
        // repeats the login until that name is gone.
        await(() -> !serverLogin("ola@example.com", "secret1").contains("thumb_default_user_image"));
        // the upload sends the image alone: the clubs stay, on the server and on screen
        assertTrue(serverLogin("ola@example.com", "secret1").contains("Elverum Skytterlag"));
        // Lets any profile refresh after the upload reach the screen before the membership rows
        // are counted.
        settle();
        assertEquals(2, ((LinearLayout) fragment.getView().findViewById(R.id.profile_clubs_list)).getChildCount());
        // the user's own photo is left as it was
        assertArrayEquals(picked, Files.readAllBytes(image.toPath()));
    }

    /** Opens the club choice from the menu and goes back with the clubs as they were. */
    private void chooseClubsAgain() {
        menu(R.id.action_profile_choose_club);
        await(() -> activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof ChooseClubFragment);
        ListView list = activity.getFragmentManager().findFragmentById(R.id.frame_main).getView().findViewById(R.id.list_view);
        // Waiting for both clubs means the choice list has loaded before leaving it, so its save
        // runs with the clubs unchanged.
        await(() -> list.getAdapter().getCount() == 2);
        activity.onBackPressed();
        // onBackPressed alone does not pop the back stack under Robolectric, so the pop is done
        // here as in chosenClubsAreSaved.
        activity.getFragmentManager().popBackStackImmediate();
    }

    @Test
    public void theProfileCanBePulledAgainAfterAClubChoiceSavedOrRefused() throws Exception {
        openProfile(startMain());
        chooseClubsAgain();
        // Leaving the unchanged choice still saves and shows the success toast, which must be seen
        // before the server session is dropped.
        await(() -> activity.getString(R.string.dialog_profile_update_success).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // Runs main-looper work due in the next three seconds so nothing from the save is still
        // pending when the session ends.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // from here every call is refused with a message, so each pull that asks shows one
        callServer("DELETE", "/logout");
        View ptr = fragment.getView().findViewById(R.id.ptr);
        // Counting toasts rather than reading the latest text still works when a new message
        // repeats an earlier one.
        int toasts = ShadowToast.shownToastCount();
        pull(ptr);
        await(() -> ShadowToast.shownToastCount() > toasts);

        int refused = ShadowToast.shownToastCount();
        // The club choice, now refused by the server, must also end in a message, and a pull after
        // it must still ask and show one more.
        chooseClubsAgain();
        await(() -> ShadowToast.shownToastCount() > refused);
        pull(ptr);
        await(() -> ShadowToast.shownToastCount() > refused + 1);
    }

    @Test
    public void answersAfterTheUserHasLeftAreDropped() {
        // Each block leaves a screen before its answer can arrive and then lets the late answers
        // run; the test passes if none of them throws or takes the frame away from the home
        // screen.
        MainActivity main = startMain();
        // the profile, left at once
        main.findViewById(R.id.side_menu_profile).performClick();
        // Runs the transaction now so the profile fragment is attached and has started its load
        // before it is replaced.
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.side_menu_home).performClick();
        main.getFragmentManager().executePendingTransactions();
        settle();

        // the club choice, left at once
        openProfile(main);
        menu(R.id.action_profile_choose_club);
        main.getFragmentManager().executePendingTransactions();
        // Pops the club choice right after it is shown, before its list can load.
        main.getFragmentManager().popBackStackImmediate();
        settle();

        // a saved club choice, the profile left before the answer
        chooseClubsAgain();
        main.findViewById(R.id.side_menu_home).performClick();
        main.getFragmentManager().executePendingTransactions();
        settle();
        // Home is still in the frame, so no late answer brought back the profile or the club
        // choice.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_main) instanceof HomeFragment);
    }

    @Test
    public void changePasswordSendsTheNewPassword() {
        openProfile(startMain());
        // Current password, new password and its confirmation; the dialog closing is the sign of
        // success.
        AlertDialog dialog = submit(R.id.action_profile_change_password, R.id.profile_current_password, "secret1",
                R.id.profile_password, "newsecret", R.id.profile_password_confirmation, "newsecret");
        await(() -> !dialog.isShowing());
        // A login with the new password succeeding shows the server stored it.
        assertNotNull(serverLogin("ola@example.com", "newsecret"));
    }

    @Test
    public void changePasswordErrors() {
        openProfile(startMain());
        // a mismatched confirmation is marked and not sent
        AlertDialog dialog = submit(R.id.action_profile_change_password, R.id.profile_current_password, "secret1",
                R.id.profile_password, "newsecret", R.id.profile_password_confirmation, "other");
        // The mismatch is caught on the device: the error sits on the confirmation field and
        // nothing reaches the server.
        assertNotNull(((EditText) dialog.findViewById(R.id.profile_password_confirmation)).getError());
        // Dismissed by hand so the next submit takes a fresh dialog from getLatestDialog.
        dialog.dismiss();
        // a wrong current password ends with the server's message, the dialog still open
        AlertDialog wrong = submit(R.id.action_profile_change_password, R.id.profile_current_password, "wrong",
                R.id.profile_password, "newsecret", R.id.profile_password_confirmation, "newsecret");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the server's own message for the wrong current password.
        assertEquals("Current password is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(wrong.isShowing());
        // The old password still logs in, so nothing changed on the server.
        assertNotNull(serverLogin("ola@example.com", "secret1"));
    }

    @Test
    public void accountSettingsChangeTheEmail() {
        openProfile(startMain());
        AlertDialog dialog = submit(R.id.action_profile_account_settings, R.id.profile_email, "ola.nordmann@example.com");
        await(() -> !dialog.isShowing());
        assertEquals("ola.nordmann@example.com", text(R.id.profile_email));
        // The new email logs in with the unchanged password.
        assertNotNull(serverLogin("ola.nordmann@example.com", "secret1"));
    }

    @Test
    public void aRefusedChangeLeavesTheProfileAsTheServerHasIt() {
        openProfile(startMain());
        // The server refuses this email as already taken and its message is shown as a toast.
        AlertDialog refused = submit(R.id.action_profile_account_settings, R.id.profile_email, "kari@example.com");
        await(() -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast()));
        refused.dismiss();
        menu(R.id.action_profile_account_settings);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reopened dialog holds the old email, so the refused value was not kept in the
        // fragment's copy of the profile.
        assertEquals("ola@example.com", ((EditText) again.findViewById(R.id.profile_email)).getText().toString());
        again.dismiss();

        // A later, unrelated edit is accepted and reaches the server, which shows the refused
        // email left nothing behind.
        AlertDialog edit = submit(R.id.action_profile_edit, R.id.profile_phone, "+4799999999");
        await(() -> !edit.isShowing());
        assertEquals("+4799999999", text(R.id.profile_phone));
        assertTrue(serverLogin("ola@example.com", "secret1").contains("+4799999999"));
    }

    @Test
    public void chosenClubsAreSaved() {
        openProfile(startMain());
        menu(R.id.action_profile_choose_club);
        await(() -> activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof ChooseClubFragment);
        ListView list = activity.getFragmentManager().findFragmentById(R.id.frame_main).getView().findViewById(R.id.list_view);
        // the clubs where the user's role is not editable (manager, member) are left out
        await(() -> list.getAdapter().getCount() == 2);
        // Lays out the adapter's rows as child views so a row can be clicked.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick(); // Lillehammer Pistolklubb
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first role offered and confirms it.
        shadowOf(roles).clickOnItem(0);
        roles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        // Robolectric's Activity.onBackPressed only finishes; the platform would pop the back stack
        activity.getFragmentManager().popBackStackImmediate();
        LinearLayout memberships = fragment.getView().findViewById(R.id.profile_clubs_list);
        // The membership list grows from two rows to three once the choice is saved and the
        // profile shown again.
        await(() -> memberships.getChildCount() == 3);
        assertTrue(serverLogin("ola@example.com", "secret1").contains("Lillehammer Pistolklubb"));
    }

    @Test
    public void logOutClearsTheLoginAndShowsTheLauncher() throws Exception {
        openProfile(startMain());
        // Kept before logging out so the server side of the same token can be checked afterwards.
        String token = FriiViiApplication.getInstance().getAuthenticationToken();
        menu(R.id.action_profile_log_out);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(FriiViiApplication.getInstance().getAuthenticationToken().isEmpty());
        // The cached profile row with id 1 is deleted as well.
        assertNull(DatabaseHelperFactory.getHelper().getProfileDao().queryForId(1));
        // the server drops the token
        await(() -> serverCall("GET", "/profile?auth_token=" + token) == null);
    }

    @Test
    public void withoutNetworkTheMenuOnlyTellsSo() {
        openProfile(startMain());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every NetworkInfo the connectivity service reports is marked disconnected, so the app's
        // connectivity check fails for each network.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        menu(R.id.action_profile_log_out);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        // Log out is not carried out offline: the activity stays open and the token is kept.
        assertFalse(activity.isFinishing());
        assertFalse(FriiViiApplication.getInstance().getAuthenticationToken().isEmpty());
    }
}

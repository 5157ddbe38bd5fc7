/*
 * Exercises MainActivity after a login through AppTestCase, reading the fragment in frame_main,
 * the action bar title and which bar and menu items are visible. Steps go through the side menu or
 * the bar's buttons, with awaits between them because answers are posted to the main looper from
 * other threads. Started activities sit in one application-wide list, so started() drains it: once
 * to drop the login's starts, and again to read what a step started.
 */
package no.almetia.friivii.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.fragments.EventListFragment;
import no.almetia.friivii.fragments.HomeFragment;
import no.almetia.friivii.fragments.NotificationsListFragment;
import no.almetia.friivii.fragments.OffersListFragment;
import no.almetia.friivii.fragments.PlaceholderFragment;
import no.almetia.friivii.fragments.ProfileFragment;
import no.almetia.friivii.models.Event;

/**
 * The main screen: action bar, side menu, its screens, the help overlay and the profile check on
 * start.
 */
public class MainActivityTest extends AppTestCase {

    /**
     * The fragment in the main frame, which each screen switch replaces.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frame_main);
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }


    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the side menu with the bar toggle, clicks the item and returns the new fragment.
     * await(() -> true) skips its loop and idles the looper once, so the switch is committed. The
     * asserts check that the menu was open before the click and closed after it.
     */
    private static Fragment choose(MainActivity activity, int item) {
        activity.findViewById(R.id.action_bar_toggle_menu).performClick();
        assertTrue(visible(activity, R.id.side_menu_home));
        activity.findViewById(item).performClick();
        await(() -> true);
        assertFalse(activity.findViewById(R.id.side_menu_home).isShown());
        return shown(activity);
    }

    /** The activities started since the last call, newest first. */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends on an empty list
        // and the next call sees only later starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void sideMenuShowsTheProfileAndOpensEachScreen() {
        MainActivity activity = startMain();
        TextView name = activity.findViewById(R.id.side_menu_profile_name);
        // The name and the picture come from the profile request's answer, so both are awaited.
        await(() -> name.getText().length() > 0);
        assertEquals("Ola Nordmann", name.getText().toString());
        ImageView image = activity.findViewById(R.id.side_menu_profile);
        // The shadow tells which resource a drawable was made from; the placeholder is replaced
        // once the picture loads.
        await(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.home_event_image_placeholder);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("Home", title(activity));
        // Home shows the notification button without search; the events screen shows search.
        assertTrue(visible(activity, R.id.action_bar_notification));
        assertFalse(visible(activity, R.id.action_bar_search));

        // each screen is left only once its answer has come
        assertTrue(choose(activity, R.id.side_menu_events) instanceof EventListFragment);
        assertEquals("Activities", title(activity));
        assertTrue(visible(activity, R.id.action_bar_search));
        ListView events = ((PullToRefreshListView) activity.findViewById(R.id.list_view)).getRefreshableView();
        // Waiting for more than one row, then settling, lets both of the events screen's answers
        // land before it is left.
        await(() -> events.getAdapter().getCount() > 1);
        settle();
        assertTrue(choose(activity, R.id.side_menu_offers) instanceof OffersListFragment);
        GridView offers = ((PullToRefreshGridView) activity.findViewById(R.id.grid_view)).getRefreshableView();
        await(() -> offers.getAdapter().getCount() > 0);
        assertTrue(choose(activity, R.id.side_menu_profile) instanceof ProfileFragment);
        // The profile screen is left only after its name is filled.
        await(() -> ((TextView) activity.findViewById(R.id.profile_name)).length() > 0);
        settle();
        assertTrue(choose(activity, R.id.side_menu_home) instanceof HomeFragment);
        assertEquals("Home", title(activity));
    }

    /**
     * Robolectric's activity shadow finishes the activity on Back; this lets the platform's own
     * Back run, which pops the fragment back stack first.
     */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        /**
         * Robolectric injects the activity that this shadow belongs to.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected void onBackPressed() {
            // directlyOn calls Activity's own method, bypassing this shadow, so the fragment back
            // stack is popped first.
            Shadow.directlyOn(real, Activity.class, "onBackPressed");
        }
    }

    @Test
    @Config(shadows = PlatformBack.class)
    public void backStackAndTitleFollowTheFragmentShown() {
        MainActivity activity = startMain();
        // Notifications opens on the back stack, so the bar shows back instead of the menu toggle.
        activity.findViewById(R.id.action_bar_notification).performClick();
        await(() -> shown(activity) instanceof NotificationsListFragment);
        assertEquals("Notifications", title(activity));
        assertTrue(visible(activity, R.id.action_bar_back));
        assertFalse(visible(activity, R.id.action_bar_toggle_menu));

        // The bar's back must bring Home back with its title and the toggle.
        activity.findViewById(R.id.action_bar_back).performClick();
        await(() -> shown(activity) instanceof HomeFragment);
        assertEquals("Home", title(activity));
        assertTrue(visible(activity, R.id.action_bar_toggle_menu));
    }

    @Test
    public void theSavedScreenComesBackAfterRecreation() {
        // Logs in without startMain so that the controller is kept for recreate.
        logIn("ola@example.com", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        choose(controller.get(), R.id.side_menu_events);
        // recreate destroys and rebuilds the activity through its saved state, so the events
        // screen and its title must come back from that state.
        controller.recreate();
        await(() -> true);
        assertTrue(shown(controller.get()) instanceof EventListFragment);
        assertEquals("Activities", title(controller.get()));
    }

    /**
     * Writes an event with only an id and an end time into the local database.
     */
    private static void storeEvent(int id, String endAt) throws Exception {
        Event event = new Event();
        event.setId(id);
        event.setEndAt(endAt);
        DatabaseHelperFactory.getHelper().getEventDao().create(event);
    }

    @Test
    public void pastEventsItemShowsOnlyWhenPastEventsAreStoredAndOpensThePlaceholder() throws Exception {
        logIn("ola@example.com", "secret1");
        // An end far in the future is not past, so the item stays hidden.
        storeEvent(1, "2099-01-01 16:00");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View item = controller.get().findViewById(R.id.side_menu_past_activities);
        assertEquals(View.GONE, item.getVisibility());

        storeEvent(6, "2000-01-01 16:00");
        // An end far in the past is now stored; pausing and resuming makes the same activity check
        // again and show the item.
        controller.pause().resume();
        assertEquals(View.VISIBLE, item.getVisibility());
        assertTrue(choose(controller.get(), R.id.side_menu_past_activities) instanceof PlaceholderFragment);
    }

    @Test
    public void helpOverlayOnFirstLaunchIsDismissedByATap() {
        logIn("ola@example.com", "secret1");
        // The intent the login started carries the help extra, so building from it shows the
        // overlay.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The latest dialog shown in this test is the overlay.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.image_overlay).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void incompleteProfileIsSentToCompletionOnStart() {
        logIn("per@example.com", "secret3");
        // Drains the login's starts so that only the main screen's own starts are compared.
        started();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // During setup the main screen starts the completion screen alone and finishes itself.
        assertEquals(Arrays.asList(CompleteProfileActivity.class.getName()), started());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCompletionFlagFollowsTheUserWhoLogsIn() {
        logIn("per@example.com", "secret3");
        // back on the completion screen logs out
        Robolectric.buildActivity(CompleteProfileActivity.class).setup().get().onBackPressed();
        logIn("ola@example.com", "secret1");
        // Drains both logins' starts first.
        started();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The complete user who logs in next must not inherit the flag left by the first user, so
        // nothing starts and the screen stays.
        assertEquals(Arrays.asList(), started());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingTokenOrUnconfirmedUserLeaveTheMainScreen() {
        // No login happens in this test, so there is no token and the screen sends the user to
        // login.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(LoginActivity.class.getName()), started());
        assertTrue(activity.isFinishing());

        // an unconfirmed user is sent to the confirmation
        logIn("kari@example.com", "secret2");
        // Drains the login's starts before the main screen is built.
        started();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList(ConfirmUserActivity.class.getName()), started());
    }
}

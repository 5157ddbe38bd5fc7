/*
 * Checks the home screen, the pull-to-refresh list of the user's events that startMain shows
 * first. home starts the activity, keeps it in mActivity for later checks and returns the list
 * view. rowTitle builds a fresh row from the adapter and reads its title. The server is changed
 * with callServer before a pull, so each check shows the list following the server.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;

/**
 * The home screen: the user's own events from /events/home.
 */
public class HomeFragmentTest extends AppTestCase {

    private MainActivity mActivity;

    private PullToRefreshListView home() {
        mActivity = startMain();
        // The cast expects list_view to be a PullToRefreshListView on the home screen.
        return (PullToRefreshListView) mActivity.findViewById(R.id.list_view);
    }


    private static String rowTitle(ListView list, int position) {
        // A null convertView builds a fresh row, whatever rows are laid out.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.home_event_title)).getText().toString();
    }


    @Test
    public void homeListsTheUsersEventsAndATapOpensTheDetails() {
        ListView list = home().getRefreshableView();
        // The count includes the header row, so 7 means six events.
        await(() -> list.getAdapter().getCount() == 7);
        // the first row is the pull-to-refresh header
        assertEquals("Vinterstevne Hamar", rowTitle(list, 1));
        assertEquals("Julestevne Elverum", rowTitle(list, 4));

        // Position 4 counts the header, so this taps the fourth event; the view is null and only
        // the position matters.
        list.performItemClick(null, 4, 4);
        await(() -> mActivity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof EventDetailsFragment);
        assertEquals("Julestevne Elverum",
                ((TextView) mActivity.findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServer() throws Exception {
        PullToRefreshListView view = home();
        ListView list = view.getRefreshableView();
        await(() -> list.getAdapter().getCount() == 7);
        // Following event 9 adds it to the home list; after the pull there are 8 rows and it sorts
        // in at position 4.
        callServer("POST", "/events/9/follow");

        pull(view);
        await(() -> list.getAdapter().getCount() == 8);
        assertEquals("Juleavslutning Hamar Skytterlag", rowTitle(list, 4));
    }

    @Test
    public void aRefusedRequestShowsTheServersMessage() throws Exception {
        PullToRefreshListView view = home();
        await(() -> view.getRefreshableView().getAdapter().getCount() == 7);
        // After logout the pull is refused, and the server's message is shown as a toast.
        callServer("DELETE", "/logout");

        pull(view);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You need to sign in or sign up before continuing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyHomeLinksToTheEventList() throws Exception {
        logIn("ingrid@example.com", "secret4");
        // Unfollowing these four leaves this user's home list empty, as the visible empty view
        // then shows.
        for (int id : new int[] {1, 2, 3, 8}) {
            callServer("DELETE", "/events/" + id + "/follow");
        }
        // The activity is built after this user has logged in, so its first load is this user's
        // home.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = activity.findViewById(R.id.empty_view);
        await(() -> empty.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.home_event_list_link).performClick();
        await(() -> activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof EventListFragment);
    }
}

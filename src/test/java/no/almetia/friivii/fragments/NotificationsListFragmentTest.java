/*
 * Checks the notifications list and the bell icon in the action bar. startAndOpen starts the
 * activity, keeps it and the bell in fields and opens the list through openFromBell, which fakes a
 * push, checks that the bell turned red and taps it. bellIcon tells the red and plain bells apart
 * by drawable resource id, and position finds a row by title or fails the test. Several tests log
 * out on the server or leave the screen before an answer comes, to check late or refused answers.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;


import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;

/**
 * Notifications: the bell, the list, opening one and marking them read.
 */
public class NotificationsListFragmentTest extends AppTestCase {

    private MainActivity mActivity;
    private ImageView mBell;


    private Fragment shown() {
        return mActivity.getFragmentManager().findFragmentById(R.id.frame_main);
    }

    private int bellIcon() {
        // The shadow reports the resource id the bell's drawable was made from.
        return shadowOf(mBell.getDrawable()).getCreatedFromResId();
    }

    /** A push arrives, then the user taps the red bell. */
    private ListView openFromBell() {
        // A push is faked by calling the activity's handler directly.
        mActivity.onPushNotificationReceived();
        assertEquals(R.drawable.ic_ab_bell_red, bellIcon());
        mBell.performClick();
        await(() -> shown() instanceof NotificationsListFragment);
        return ((PullToRefreshListView) shown().getView().findViewById(R.id.list_view)).getRefreshableView();
    }

    private ListView startAndOpen() {
        mActivity = startMain();
        mBell = mActivity.findViewById(R.id.action_bar_notification);
        ListView list = openFromBell();
        // Four rows are the header and the three notifications checked by title.
        await(() -> list.getAdapter().getCount() == 4);
        return list;
    }

    /** The list position of the row with this title. */
    private static int position(ListView list, String title) {
        // Row 0 is skipped as the pull-to-refresh header; rows are built fresh from the adapter.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            TextView view = list.getAdapter().getView(i, null, list).findViewById(R.id.event_list_item_title_large);
            if (title.equals(view.getText().toString())) {
                return i;
            }
        }
        // A title not found fails the test with its name.
        throw new AssertionError(title + " is not listed");
    }


    @Test
    public void theBellOpensTheListAndMarksAllRead() throws Exception {
        ListView list = startAndOpen();
        // Opening the list marks all read: the bell turns plain, and no notification on the server
        // keeps a null read_at.
        await(() -> bellIcon() == R.drawable.ic_ab_bell);
        // Each lookup throws when its title is missing, so these calls act as assertions.
        position(list, "Vinterstevne Hamar");
        position(list, "Nytt tilbud");
        position(list, "Julestevne Elverum");
        assertFalse(callServer("GET", "/notifications").contains("\"read_at\":null"));
    }

    private void tap(String title, Class<? extends Fragment> opens) {
        ListView list = ((PullToRefreshListView) shown().getView().findViewById(R.id.list_view)).getRefreshableView();
        // The plain bell shows the marking as read has finished before the tap.
        await(() -> list.getAdapter().getCount() == 4 && bellIcon() == R.drawable.ic_ab_bell);
        int position = position(list, title);
        // Only the position matters here, so the row view is null.
        list.performItemClick(null, position, position);
        await(() -> opens.isInstance(shown()));
    }

    @Test
    public void aTapOpensItsEventOrTheOffers() {
        startAndOpen();
        tap("Vinterstevne Hamar", EventDetailsFragment.class);
        assertEquals("Vinterstevne Hamar",
                ((TextView) mActivity.findViewById(R.id.action_bar_title)).getText().toString());

        // The bell opens the list again even when it is not red.
        mBell.performClick();
        await(() -> shown() instanceof NotificationsListFragment);
        tap("Nytt tilbud", OffersListFragment.class);
    }

    @Test
    public void answersAfterTheUserHasLeftAreDropped() throws Exception {
        ListView list = startAndOpen();
        // a tapped event that loads after the user has gone back
        list.performItemClick(null, position(list, "Vinterstevne Hamar"), 0);
        mActivity.getFragmentManager().popBackStackImmediate();
        settle();
        // After settling, the late answer has not opened the details.
        assertFalse(shown() instanceof EventDetailsFragment);

        // a refused list after the user has gone back
        callServer("DELETE", "/logout");
        // The list asks the server, is refused, and is left at once; the test passes if the late
        // refusal raises nothing.
        mBell.performClick();
        mActivity.getFragmentManager().executePendingTransactions();
        mActivity.getFragmentManager().popBackStackImmediate();
        settle();
    }

    @Test
    public void aFailedLoadCanBePulledAgain() {
        mActivity = startMain();
        mBell = mActivity.findViewById(R.id.action_bar_notification);
        // the first load finds no server; its failure has come within the second
        String api = System.getProperty("friivii.api.url");
        System.setProperty("friivii.api.url", "http://127.0.0.1:1");
        openFromBell();
        settle();
        settle();
        // The setting is restored before the pull, so the retry reaches the test server.
        System.setProperty("friivii.api.url", api);
        pull(shown().getView().findViewById(R.id.list_view));
        // The plain bell shows the pulled load came through and marked the notifications read.
        await(() -> bellIcon() == R.drawable.ic_ab_bell);
    }

    @Test
    public void whenTheServerRefusesTheStoredListShowsAndTheBellStaysRed() throws Exception {
        startAndOpen();
        callServer("DELETE", "/logout");
        // Logging out and going back makes the next opening hit a refused request.
        mActivity.getFragmentManager().popBackStackImmediate();

        ListView list = openFromBell();
        // the stored rows; the refused answer has come by then
        long end = System.currentTimeMillis() + 1000;
        // The four rows are the ones stored from before; waiting at least one second lets the
        // refused answer come, and the bell then stays red.
        await(() -> list.getAdapter().getCount() == 4 && System.currentTimeMillis() > end);
        assertEquals(R.drawable.ic_ab_bell_red, bellIcon());
    }
}

/*
 * Walks from the home list to event 2's details and on through its results and live-results
 * screens, checking titles, row texts, search filtering and what happens once the server stops.
 * openEventResults clicks one result button on the details screen. After that, tap,
 * openClassifications and list follow each screen change by waiting for the frame's fragment and
 * for its list to fill. top looks up the fragment in R.id.frame_main on every call, since each
 * navigation replaces it. Rows are read through the adapter from position 1, because position 0 is
 * the pull-to-refresh header.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.ActivityForFragment;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;

/**
 * Results and live results of the seed's event 2, opened from its details as a user does.
 */
public class ResultsTest extends AppTestCase {

    /**
     * A Fragment reference kept across a navigation would still point at the old screen, so
     * callers ask again each time.
     */
    private static Fragment top(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frame_main);
    }

    private static String title(MainActivity main) {
        // The title sits in a TextView of the action bar's custom view.
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
    }

    private static ListView list(Fragment fragment, int id) {
        // The lists are wrapped in PullToRefreshListView; the inner ListView holds the adapter and
        // takes item clicks.
        return ((PullToRefreshListView) fragment.getView().findViewById(id)).getRefreshableView();
    }

    /** The rows' texts, after the pull-to-refresh header row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header, so a list with only the header gives an empty list; each
        // row's view is built fresh with a null convertView and flattened by text.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }


    /** Taps the row, then waits for the next screen's list to fill. */
    private static ListView tap(MainActivity main, ListView list, int row, Class<?> next, int listId) {
        // Positions count the header, so row 1 is the first real row; a null view and id 0 are
        // passed, leaving the position to pick the row.
        list.performItemClick(null, row, 0);
        await(() -> next.isInstance(top(main)));
        ListView nextList = list(top(main), listId);
        // A count above 1 means at least one row besides the header has arrived.
        await(() -> nextList.getAdapter().getCount() > 1);
        return nextList;
    }

    /** Opens event 2 from the home list and taps one of its result buttons. */
    private MainActivity openEventResults(int button) {
        MainActivity main = startMain();
        ListView home = list(top(main), R.id.list_view);
        await(() -> home.getAdapter().getCount() > 1);
        ListAdapter events = home.getAdapter();
        // Finds event 2 by its model id rather than by position, so the order of the home list
        // does not matter; if no row has id 2, nothing is clicked and the next wait does not find
        // the details screen.
        for (int i = 1; i < events.getCount(); i++) {
            if (((Event) events.getItem(i)).getId() == 2) {
                home.performItemClick(null, i, 0);
            }
        }
        await(() -> top(main) instanceof EventDetailsFragment);
        // looked up each time: the details' view may be made anew while they load
        await(() -> top(main).getView().findViewById(R.id.event_details_result_buttons_container).getVisibility() == View.VISIBLE);
        // The button is looked up on the current details fragment once its container is visible.
        top(main).getView().findViewById(button).performClick();
        return main;
    }

    private static SearchView search(MainActivity main) {
        SearchView search = main.getActionBar().getCustomView().findViewById(R.id.action_bar_search);
        // Expands the search view before any query is set, as a tap on its icon would.
        search.setIconified(false);
        return search;
    }

    private ListView openClassifications(MainActivity main) {
        await(() -> top(main) instanceof ClassificationsListFragment);
        ListView list = list(top(main), R.id.list_view);
        await(() -> list.getAdapter().getCount() > 1);
        return list;
    }

    @Test
    public void classificationsLeadToResultsAndTheirDetails() {
        MainActivity main = openEventResults(R.id.event_details_button_results);
        ListView stages = openClassifications(main);
        assertEquals("Classifications", title(main));
        // A stage without results is marked in its row text by two spaces and "(no results)".
        assertEquals(Arrays.asList("Grunnlag / Dag 1", "Finale / Dag 2  (no results)"), rows(stages));

        ListView classes = tap(main, stages, 1, ClassificationsListFragment.class, R.id.list_view);
        assertEquals("Stevne / Grunnlag / Dag 1", title(main));
        // A stage leads to another ClassificationsListFragment of classes, titled with event,
        // stage and day joined by " / ".
        assertEquals(Arrays.asList("3", "5"), rows(classes));

        ListView results = tap(main, classes, 1, OfflineResultsListFragment.class, R.id.list);
        assertEquals("3", title(main));
        // Each row is rank, name, class text and club, then the score, best first: 97, 95, 92.
        assertEquals(Arrays.asList("1|Ingrid Berg|Kl. 3 | Elverum Skytterlag|97", "2|Ola Nordmann|Kl. 3 | Elverum Skytterlag|95",
                "3|Lars Johansen|Kl. 3 | EO | Hamar Skytterlag|92"), rows(results));
        ImageView medal = results.getAdapter().getView(1, null, results).findViewById(R.id.img_achievement);
        // The first-place row carries the medal drawable.
        assertEquals(R.drawable.results_list_medal, shadowOf(medal.getDrawable()).getCreatedFromResId());

        results.performItemClick(null, 1, 0);
        await(() -> top(main) instanceof ResultDetailsFragment);
        assertEquals("Ingrid Berg", title(main));
        ListView details = top(main).getView().findViewById(R.id.list);
        // The first adapter row is the summary: event, stage, day, class, rank, name, class text,
        // then the total 97, inner tens 6 and a final label.
        assertEquals("Stevne|Grunnlag|Dag 1|3|1|Ingrid Berg|Kl. 3 | Elverum Skytterlag|Totalt|97|Inner tens|6|Stevnemerke",
                text(details.getAdapter().getView(0, null, details)));
        // the series without the last one (the total, shown above)
        assertEquals(Arrays.asList("Ligg|50|5", "Stå|47|1"), rows(details));
    }

    @Test
    public void resultsSearchNeedsEveryWordAndClosingShowsAllAgain() {
        MainActivity main = openEventResults(R.id.event_details_button_results);
        ListView classes = tap(main, openClassifications(main), 1, ClassificationsListFragment.class, R.id.list_view);
        ListView results = tap(main, classes, 1, OfflineResultsListFragment.class, R.id.list);
        SearchView search = search(main);
        // The words are matched without regard to case and the double space between them does no
        // harm; both must appear, and only the second row has "Elverum" and "Nord". The next query
        // finds nothing because no row has both words.
        search.setQuery("elverum  NORD", false);
        assertEquals(Arrays.asList("2|Ola Nordmann|Kl. 3 | Elverum Skytterlag|95"), rows(results));
        search.setQuery("ingrid hamar", false);
        assertEquals(0, rows(results).size());

        search.setQuery("", false);
        // Clearing the query and closing the search brings all three rows back.
        search.setIconified(true);
        assertEquals(3, rows(results).size());
    }

    @Test
    public void resultsOfAShooterWithoutAClubAreSearchedByName() throws Exception {
        // Lars Johansen shoots for no club
        set(stored("shooters").get(3), "clubName", null);
        MainActivity main = openEventResults(R.id.event_details_button_results);
        ListView classes = tap(main, openClassifications(main), 1, ClassificationsListFragment.class, R.id.list_view);
        ListView results = tap(main, classes, 1, OfflineResultsListFragment.class, R.id.list);
        search(main).setQuery("johansen", false);
        // With no club, the row ends after the class text, and the search still finds the shooter
        // by name.
        assertEquals(Arrays.asList("3|Lars Johansen|Kl. 3 | EO|92"), rows(results));
    }

    @Test
    public void shooterSearchOpensTheShootersResults() {
        MainActivity main = openEventResults(R.id.event_details_button_results);
        ListView list = openClassifications(main);
        // On the classifications screen the query searches shooters, whose rows show name and
        // club.
        search(main).setQuery("ol", false);
        await(() -> list.getAdapter().getCount() > 1);
        assertEquals(Arrays.asList("Ola Nordmann|Elverum Skytterlag"), rows(list));

        list.performItemClick(null, 1, 0);
        // A shooter row starts a separate ActivityForFragment rather than replacing the frame, so
        // the started intent is built into a new activity to check it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityForFragment activity = Robolectric.buildActivity(ActivityForFragment.class, intent).setup().get();
        Fragment shooter = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shooter instanceof ShooterFragment);
        ListView results = list(shooter, R.id.list);
        // More than 2 because the header and the shooter's own row come before the result rows.
        await(() -> results.getAdapter().getCount() > 2);
        // After the header: the shooter row, then one result as rank, label, class and score.
        assertEquals(Arrays.asList("Ola Nordmann|Elverum Skytterlag", "2|Totalt|Kl. 3|95"), rows(results));
        assertEquals("Shooter", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void searchUnderTwoLettersClearsTheShootersAndClosingBringsTheClassificationsBack() {
        MainActivity main = openEventResults(R.id.event_details_button_results);
        ListView list = openClassifications(main);
        SearchView search = search(main);
        search.setQuery("ol", false);
        await(() -> list.getAdapter().getCount() > 1);
        // One letter is below the search's minimum, so the shooter list empties instead of
        // matching.
        search.setQuery("o", false);
        assertEquals(0, rows(list).size());

        search.setQuery("", false);
        search.setIconified(true);
        // Closing brings back the two stages.
        assertEquals(2, rows(list).size());
    }

    @Test
    public void classesComeFromTheDatabaseAndAFailedRequestShowsAMessage() {
        MainActivity main = openEventResults(R.id.event_details_button_results);
        ListView stages = openClassifications(main);
        // Stopped after the stages have loaded, so the classes that follow can only come from the
        // local database.
        server.stop();

        ListView classes = tap(main, stages, 1, ClassificationsListFragment.class, R.id.list_view);
        assertEquals(Arrays.asList("3", "5"), rows(classes));
        int toasts = ShadowToast.shownToastCount();
        classes.performItemClick(null, 1, 0);
        await(() -> ShadowToast.shownToastCount() > toasts);
        // The failed results request shows the no-connection text, yet the results screen is still
        // on top.
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof OfflineResultsListFragment);
    }

    @Test
    public void liveResultsOpenTheResultsPage() {
        MainActivity main = openEventResults(R.id.event_details_button_live_results);
        await(() -> top(main) instanceof LiveClassificationsListFragment);
        ListView types = list(top(main), R.id.list_view);
        await(() -> types.getAdapter().getCount() > 1);
        assertEquals("Live results", title(main));
        // The live screen lists result types; one without results has the same marker as on the
        // stage list.
        assertEquals(Arrays.asList("Finale", "Omskyting  (no results)"), rows(types));

        ListView results = tap(main, types, 1, LiveResultsListFragment.class, R.id.list);
        assertEquals("Finale", title(main));
        // The summary line above the rows comes with the live results.
        assertEquals("Finale dag 2, etter 2 av 5 serier", text(top(main).getView().findViewById(R.id.live_results_summary)));
        assertEquals(Arrays.asList("1|Ingrid Berg|Elverum Skytterlag|98", "2|Ola Nordmann|Elverum Skytterlag|97",
                "3|Erik Moen|Hamar Skytterlag|95"), rows(results));

        // Position 2 is the second row after the header; its page URL is the server's address plus
        // event 2's live-results path for that row.
        results.performItemClick(null, 2, 0);
        await(() -> top(main) instanceof LiveResultWebViewFragment);
        WebView page = top(main).getView().findViewById(R.id.web_view);
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(server.getUrl() + "/dfs/events/2/live_results/301/target", shadowOf(page).getLastLoadedUrl());
        assertEquals("Ola Nordmann", title(main));
    }

    @Test
    public void liveResultsArrivingAfterTheScreenIsLeftAreDropped() {
        MainActivity main = openEventResults(R.id.event_details_button_live_results);
        await(() -> top(main) instanceof LiveClassificationsListFragment);
        ListView types = list(top(main), R.id.list_view);
        await(() -> types.getAdapter().getCount() > 1);
        types.performItemClick(null, 1, 0);
        // Runs the transaction at once so the results screen is shown and loading, then pops it
        // before its answer comes.
        main.getFragmentManager().executePendingTransactions();
        assertTrue(top(main) instanceof LiveResultsListFragment);
        main.getFragmentManager().popBackStackImmediate();
        // Lets the late answer run; the classifications screen must still be on top.
        settle();
        assertTrue(top(main) instanceof LiveClassificationsListFragment);
    }

    @Test
    public void aResultsPageThatCannotBeReachedShowsTheEmptyView() {
        MainActivity main = openEventResults(R.id.event_details_button_live_results);
        await(() -> top(main) instanceof LiveClassificationsListFragment);
        ListView types = list(top(main), R.id.list_view);
        await(() -> types.getAdapter().getCount() > 1);
        ListView results = tap(main, types, 1, LiveResultsListFragment.class, R.id.list);
        // Stopped after the results list has loaded, so only the page load fails.
        server.stop();

        results.performItemClick(null, 1, 0);
        await(() -> top(main) instanceof LiveResultWebViewFragment);
        View empty = top(main).getView().findViewById(R.id.empty_view);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, top(main).getView().findViewById(R.id.web_view).getVisibility());
        // No URL was ever loaded, so the failure is handled before any page reaches the web view.
        assertEquals(null, shadowOf((WebView) top(main).getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}

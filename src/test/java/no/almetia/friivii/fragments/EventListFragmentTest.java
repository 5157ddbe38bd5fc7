/*
 * Drives the event list in Robolectric against the test server. Each test starts the main
 * activity, reaches the list through openList, and checks the adapter's rows, the row views or the
 * saved filter. names reads the adapter into event names, and openList and names are static so the
 * filter tests can reuse them. The paging test routes the app through a local HTTP proxy, set with
 * the friivii.api.url property, so it can hold back one page's answer. createEvent posts extra
 * events straight to the server before the list is opened.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventFilter;

/**
 * The event list from the side menu: the filtered list, paging, search, unread markers, a tap.
 */
public class EventListFragmentTest extends AppTestCase {

    /**
     * Opens the list from the side menu once the home screen has its events, as a user would. Both
     * screens ask for their events more than once, through one shared service: the answers are let
     * in before going on.
     */
    static EventListFragment openList(MainActivity activity) {
        // The cast expects the home screen in frame_main right after startMain; any other first
        // screen fails here with a ClassCastException.
        HomeFragment home = (HomeFragment) activity.getFragmentManager().findFragmentById(R.id.frame_main);
        await(() -> home.mAdapter.getCount() > 0);
        settle();
        activity.findViewById(R.id.side_menu_events).performClick();
        // Idling the main looper runs the work the click posted, so frame_main holds the event
        // list when it is looked up on the next line.
        ShadowLooper.idleMainLooper();
        EventListFragment fragment = (EventListFragment) activity.getFragmentManager().findFragmentById(R.id.frame_main);
        // A count above zero only shows that the first answer has come; settle then lets the later
        // answers in before the fragment is returned.
        await(() -> fragment.mAdapter.getCount() > 0);
        settle();
        return fragment;
    }

    /**
     * Names come in adapter order, where position 0 is the first event; ListView positions count
     * header views first. Each item is cast to Event, so a non-event item fails with a
     * ClassCastException.
     */
    static List<String> names(EventListFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.mAdapter.getCount(); i++) {
            names.add(((Event) fragment.mAdapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void sideMenuShowsOpenEventsAndATapOpensDetailsAndMarksTheEventRead() {
        MainActivity activity = startMain();
        EventListFragment fragment = openList(activity);
        // List equality compares element by element, so a changed sort order fails here as surely
        // as a changed set of events.
        assertEquals(List.of("Vinterstevne Hamar", "Vintertrening", "Vintertrening uke 1", "Juleavslutning Hamar Skytterlag",
                "Julestevne Elverum", "Vintertrening uke 2", "Årsmøte Lillehammer Pistolklubb"), names(fragment));
        ListView list = fragment.mListView;
        // The first event sits at ListView position getHeaderViewsCount() but at adapter position
        // 0; with one header, for example, it is at list position 1.
        int first = list.getHeaderViewsCount();
        // A fresh row built with a null convertView shows the marker as bound, whatever rows the
        // list has laid out.
        View row = fragment.mAdapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.event_list_item_unread_token).getVisibility());

        // The header-adjusted position, passed as both position and id, makes this a tap on the
        // first event row.
        list.performItemClick(row, first, first);
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof EventDetailsFragment);
        // Adapter item 0 is read after the tap, so the marking must reach the Event held by the
        // adapter.
        assertTrue(((Event) fragment.mAdapter.getItem(0)).isViewed());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOne() throws Exception {
        MainActivity activity = startMain();
        // Seven events are open before this loop, and twenty more make 27; the first page shows
        // 25, so page 2 holds 2 and page 3 is empty.
        for (int i = 0; i < 20; i++) {
            createEvent("Trening " + i);
        }
        EventListFragment fragment = openList(activity);
        // 25 rows shows the first page stops at 25 and leaves 2 for the next page.
        assertEquals(25, fragment.mAdapter.getCount());

        // the answer for page 2 is held until page 3 has been answered, or for two seconds
        CountDownLatch pageThree = new CountDownLatch(1);
        // Port 0 takes any free port. The cached thread pool lets a held page-2 exchange wait on
        // its own thread while page 3 is served on another, where one thread would serve them in
        // turn and the latch would only time out.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            // Ampersands on both ends let "&page=2&" match the parameter anywhere in the query but
            // not page=20; for example "page=2&x=1" becomes "&page=2&x=1&".
            String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
            try {
                // Other requests wait with a zero timeout and go on at once; page 2 waits up to
                // two seconds for page 3, so the page-3 answer reaches the app first.
                pageThree.await(query.contains("&page=2&") ? 2 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Each request is replayed against the test server with the same path and query, and
            // its body and content type go back with status 200.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + exchange.getRequestURI()).openConnection();
            byte[] body = c.getInputStream().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", c.getContentType());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The latch opens only after the page-3 answer is written and closed, so the held
            // page-2 answer is always sent after it.
            if (query.contains("&page=3&")) {
                pageThree.countDown();
            }
        });
        proxy.start();
        // The page requests made from here on go through the proxy.
        System.setProperty("friivii.api.url", "http://127.0.0.1:" + proxy.getAddress().getPort());
        try {
            // the list reports a scroll at the end again before the next page has come
            ListView list = fragment.mListView;
            // The list's own scroll listener is read by reflection so onScroll can be called with
            // chosen numbers instead of a real scroll.
            AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
            // A first visible row of count − 5, with 5 rows visible and count in total, puts the
            // last row on screen; the second identical call comes while page 2 is held.
            scroll.onScroll(list, list.getCount() - 5, 5, list.getCount());
            scroll.onScroll(list, list.getCount() - 5, 5, list.getCount());
            // Exactly 27 means page 2's two rows were added once, although the end was reported
            // twice before they came.
            await(() -> fragment.mAdapter.getCount() == 27);

            // Page 3 is empty, so another scroll at the end must leave the count at 27 after
            // settling.
            scroll.onScroll(list, list.getCount() - 5, 5, list.getCount());
            settle();
            assertEquals(27, fragment.mAdapter.getCount());
        } finally {
            // Stopping with a delay of 0 closes the proxy at once, also after a failed assertion.
            proxy.stop(0);
        }
    }

    @Test
    public void searchKeepsTheEventsWithEveryTerm() {
        MainActivity activity = startMain();
        EventListFragment fragment = openList(activity);
        SearchView search = activity.findViewById(R.id.action_bar_search);

        // With submit false only the text-change listener runs, and the rows are checked right
        // after. Of the seven names only "Vinterstevne Hamar" holds both "vinter" and "hamar",
        // ignoring case; "Vintertrening" lacks the second term.
        search.setQuery("vinter hamar", false);
        assertEquals(List.of("Vinterstevne Hamar"), names(fragment));

        // An empty query brings back all seven events.
        search.setQuery("", false);
        assertEquals(7, fragment.mAdapter.getCount());
    }

    @Test
    public void tabsSwitchTheKindOfEventsAndKeepIt() throws Exception {
        MainActivity activity = startMain();
        EventListFragment fragment = openList(activity);

        // Each tab click reloads the list, so the rows are awaited rather than checked at once.
        activity.findViewById(R.id.event_list_tab_private).performClick();
        await(() -> names(fragment).equals(List.of("Skytetur til Rena")));
        activity.findViewById(R.id.event_list_tab_clubs).performClick();
        await(() -> fragment.mAdapter.getCount() == 6);
        // The chosen kind is stored in the EventFilter row with id 1; if that row were missing,
        // queryForId would return null and getMode would throw.
        assertEquals(EventFilter.Mode.CLUBS, DatabaseHelperFactory.getHelper().getEventFilterDao().queryForId(1).getMode());

        // when the last event of a kind is gone, a pull shows the kind's empty view
        activity.findViewById(R.id.event_list_tab_private).performClick();
        await(() -> names(fragment).equals(List.of("Skytetur til Rena")));
        // After event 7 is deleted on the server, the pull empties the private tab, so event 7 is
        // the one private event shown before.
        callServer("DELETE", "/events/7");
        pull(fragment.mPullToRefreshLayout);
        await(() -> names(fragment).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_private).getVisibility());
    }

    private void createEvent(String name) throws Exception {
        // Three days ahead puts the event after the current time; the start is sent in the
        // yyyy-MM-dd HH:mm form.
        String start = LocalDateTime.now().plusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // Values are URL-encoded in the form body; URLEncoder writes a space as '+', so "Trening
        // 3" is sent as "Trening+3".
        String body = "auth_token=" + FriiViiApplication.getInstance().getAuthenticationToken()
                + "&host_type=club&host_id=1&category_id=2&name=" + URLEncoder.encode(name, "UTF-8")
                + "&start_at=" + URLEncoder.encode(start, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/web/events").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the answer; anything but 201 Created
        // fails the test.
        assertEquals(201, c.getResponseCode());
    }
}

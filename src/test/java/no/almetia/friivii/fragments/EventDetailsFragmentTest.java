/*
 * Robolectric tests that drive the event details screen through MainActivity against the test
 * server. Each test starts the main activity, taps an event row on the home list or the events
 * list, then checks views, dialogs, toasts and started intents. The fields are shared between the
 * helpers: the open helpers set activity, tap sets view, and text() reads from view, so a screen
 * must be opened before any lookup. The call helper asks the server directly with the logged-in
 * user's token, so each test can compare what the screen did with what the server now holds.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Comment;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.Participant;

/**
 * The event details screen, opened by tapping an event on the home list or the events list.
 */
public class EventDetailsFragmentTest extends AppTestCase {
    /**
     * Set by the open helpers, or directly by a test that starts main itself; current() and bar()
     * read from it, so both fail with a NullPointerException if no screen has been opened yet.
     */
    private MainActivity activity;
    /**
     * Root view of the details fragment captured last; a test that moves on to another details
     * screen must reassign it, or text() keeps reading the old screen.
     */
    private View view;

    /**
     * Taps on whatever list the main frame shows right after start, which the deletion test below
     * confirms is the home list.
     */
    private void openFromHome(String name) {
        activity = startMain();
        tap(name);
    }

    private void openFromEventList(String name) {
        activity = startMain();
        // Idling the main looper after the menu click lets the fragment transaction commit, so tap
        // finds the events list and not the home list.
        activity.findViewById(R.id.side_menu_events).performClick();
        ShadowLooper.idleMainLooper();
        tap(name);
    }

    private void tap(String name) {
        // The pull-to-refresh widget wraps a plain ListView, and the rows are read from that inner
        // list; position() picks out the rows that hold Event objects.
        ListView list = ((PullToRefreshListView) current().getView().findViewById(R.id.list_view)).getRefreshableView();
        // the list applies what arrives right after it resumes a moment later
        await(() -> {
            // Each poll advances the paused main looper by 100 ms so posted and delayed UI work
            // runs; without this the list would never receive its items.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return position(list, name) >= 0;
        });
        // The index is looked up again because the polled lambda does not keep it;
        // performItemClick is given that index as both position and id.
        int p = position(list, name);
        list.performItemClick(null, p, p);
        // A replaced fragment becomes current before its view exists, so both conditions are
        // needed before view can be read.
        await(() -> current() instanceof EventDetailsFragment && current().getView() != null);
        view = current().getView();
        // A non-empty place text is taken as the sign that the event's details have been bound to
        // the views.
        await(() -> text(R.id.event_details_place).length() > 0);
        forgetStarts(activity); // only what the screen starts from here on counts
    }

    /**
     * findFragmentById gives null when frame_main holds no fragment, and instanceof checks on that
     * result are then simply false.
     */
    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.frame_main);
    }

    /**
     * Linear scan that returns the first Event whose name matches and -1 when none does, so with
     * duplicate names the topmost row wins.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Event && name.equals(((Event) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Throws if the id is missing from view or is not a TextView, so a test fails loudly instead
     * of reading an empty string.
     */
    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Action bar buttons live in the activity's custom action bar view, not in the fragment's
     * view, so they are looked up through the activity.
     */
    private View bar(int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    /**
     * Robolectric's shadow drawable records the resource it was inflated from, which lets the
     * tests compare the shown icon with R.drawable ids.
     */
    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the positive button of the most recent dialog, then idles the looper so the click's
     * handler runs before the test asserts.
     */
    private void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The event as the server now holds it for the logged-in user. */
    private JsonObject serverEvent(int id) throws Exception {
        return call("GET", "/events/" + id);
    }

    private JsonObject call(String method, String path) throws Exception {
        // The token goes after "&" when the path already has a query, so
        // "/profile?user%5Bfirst_name%5D=ingrid" gains "&auth_token=..." while "/events/9" gains
        // "?auth_token=...".
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path + (path.contains("?") ? "&" : "?")
                + "auth_token=" + FriiViiApplication.getInstance().getAuthenticationToken()).openConnection();
        c.setRequestMethod(method);
        // A 204 answer has no body, so null is returned; the DELETE calls ignore the result.
        if (c.getResponseCode() == 204) {
            return null;
        }
        // For a status of 400 or more HttpURLConnection's getInputStream throws IOException, which
        // fails the calling test; every other body must be a JSON object.
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /**
     * The proxy below holds each forecast request until the latch opens, so the first forecast
     * only arrives after the details were popped, and the second visit must still fetch and show
     * weather.
     */
    @Test
    public void leavingBeforeTheForecastArrivesDropsItAndComingBackShowsIt() throws Exception {
        // the forecast answers only once the details have been left
        CountDownLatch left = new CountDownLatch(1);
        // Set only after the whole body is written, so the test knows the late answer has reached
        // the app.
        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 lets the system pick a free port, and a backlog of 0 keeps the system default.
        HttpServer forecast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forecast.createContext("/", exchange -> {
            try {
                // Blocks the server's handler thread, not the main looper, so the test thread can
                // keep navigating while the request hangs.
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Forwards the same path and query to the test server's /weatherapi, so the body is
            // the usual forecast data, only delayed.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/weatherapi" + exchange.getRequestURI()).openConnection();
            byte[] body = c.getInputStream().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", c.getContentType());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.set(true);
        });
        forecast.start();
        // Set before the screen opens, so the first forecast request goes through this proxy.
        System.setProperty("friivii.forecast.url", "http://127.0.0.1:" + forecast.getAddress().getPort());
        try {
            openFromHome("Julestevne Elverum");
            // Leaves the details while the forecast request is still held open.
            activity.getFragmentManager().popBackStackImmediate();
            left.countDown();
            await(answered::get);
            // Lets the late answer be handled after the screen is gone, before it is opened again.
            settle();

            // The back stack is now at the home list again, and tap captures the new details view.
            tap("Julestevne Elverum");
            ViewGroup weather = view.findViewById(R.id.event_details_weather_list);
            await(() -> weather.getChildCount() > 0);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            forecast.stop(0);
        }
    }

    @Test
    public void aForecastCutOffMidwayIsReportedAsAFailure() throws Exception {
        // The forecast goes to a server that breaks off its answer, so the download must end in an
        // error toast rather than half a forecast.
        HttpServer forecast = cutOffServer("/weatherapi");
        System.setProperty("friivii.forecast.url", "http://127.0.0.1:" + forecast.getAddress().getPort());
        try {
            openFromHome("Julestevne Elverum");
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
            // No weather rows are added from a broken answer.
            assertEquals(0, ((ViewGroup) view.findViewById(R.id.event_details_weather_list)).getChildCount());
        } finally {
            forecast.stop(0);
        }
    }

    @Test
    public void detailsShowTextPlaceContactsLinksAndWeather() throws Exception {
        openFromHome("Julestevne Elverum");
        assertTrue(text(R.id.event_details_description).startsWith("Tradisjonelt julestevne"));
        assertEquals("Terningmoen skytebane", text(R.id.event_details_place));
        assertTrue(text(R.id.event_details_date).length() > 0);
        assertTrue(text(R.id.event_details_program).contains("Premieutdeling"));
        ViewGroup contacts = view.findViewById(R.id.event_details_organizers_list);
        assertEquals("Ola Nordmann", ((TextView) contacts.getChildAt(0).findViewById(R.id.event_contact_name)).getText());
        ViewGroup weather = view.findViewById(R.id.event_details_weather_list);
        await(() -> weather.getChildCount() > 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.event_details_weather_container).getVisibility());
        assertTrue(((TextView) weather.getChildAt(0).findViewById(R.id.weather_item_temperature)).getText().toString().endsWith("C"));
        // The link label is read from the local database for event 1, showing that the details
        // were stored as well as shown.
        assertEquals("Innbydelse", DatabaseHelperFactory.getHelper().getEventDao().queryForId(1)
                .getEventDetails().getLinks().iterator().next().getLabel());

        // a tap on a link opens it in the browser after a confirmation
        ViewGroup links = view.findViewById(R.id.event_details_links_list);
        links.getChildAt(0).performClick();
        // The link opens only after the confirmation, so the started activity is checked after
        // confirmLatestDialog.
        confirmLatestDialog();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/julestevne-elverum", browser.getDataString());
    }

    @Test
    public void aOneDayEventIsShownAsOneDayInTheDevicesTimeZone() {
        // The default time zone is global to the JVM, so it is saved here and restored in finally
        // to keep other tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        // 10:00 to 15:00 on the server's clock runs past midnight in Tokyo
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            openFromHome("Julestevne Elverum");
            // Passing the date text as the message shows the actual string when endsWith fails.
            assertTrue(text(R.id.event_details_date), text(R.id.event_details_date).endsWith(", 10:00"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void contactIsCalledOrMessaged() {
        openFromHome("Julestevne Elverum");
        View contact = ((ViewGroup) view.findViewById(R.id.event_details_organizers_list)).getChildAt(0);
        // Calling needs a confirmation first, and then a tel: URI is started.
        contact.findViewById(R.id.event_contact_call).performClick();
        confirmLatestDialog();
        assertEquals("tel:+4791234567", shadowOf(activity).getNextStartedActivity().getDataString());

        // with both a phone and an email the user chooses between SMS and email
        contact.findViewById(R.id.event_contact_sms).performClick();
        // Item 1 of the choice dialog is the email option, as the SENDTO intent with a mailto: URI
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ola@example.com", mail.getDataString());
    }

    @Test
    public void followAndUnfollowFromTheActionBar() throws Exception {
        // This event is opened from the events list, so the back stack returns there.
        openFromEventList("Juleavslutning Hamar Skytterlag");
        View follow = bar(R.id.action_bar_custom_action);
        // The follow icon is read only after the button is visible again, giving each request time
        // to finish before the icon and the server are checked.
        await(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_ab_follow, icon(follow));

        follow.performClick();
        await(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_ab_unfollow, icon(follow));
        // Following is checked on the server and in the local database, so both are updated by one
        // tap.
        assertTrue(serverEvent(9).get("following").getAsBoolean());
        assertTrue(DatabaseHelperFactory.getHelper().getEventDao().queryForId(9).isFollowing());

        follow.performClick();
        await(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_ab_follow, icon(follow));
        assertFalse(serverEvent(9).get("following").getAsBoolean());

        // leaving before the answer comes
        follow.performClick();
        // The screen is popped right after the tap; the server still records the follow, and the
        // app is back on the events list without a crash.
        activity.getFragmentManager().popBackStackImmediate();
        settle();
        assertTrue(serverEvent(9).get("following").getAsBoolean());
        assertTrue(current() instanceof EventListFragment);
    }

    @Test
    public void signOnAndSignOffKeepingToFollow() throws Exception {
        openFromEventList("Juleavslutning Hamar Skytterlag");
        TextView action = (TextView) bar(R.id.action_bar_text_action);
        await(() -> action.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.event_participate_join), action.getText().toString());

        action.performClick();
        // Joining needs a confirmation before the request is sent.
        confirmLatestDialog();
        await(() -> action.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.event_participate_leave), action.getText().toString());
        assertTrue(serverEvent(9).get("participation").getAsBoolean());

        // signing off asks whether to keep following; the box starts ticked
        action.performClick();
        confirmLatestDialog();
        // Waits for the label to change, because after signing off only the text tells the new
        // state apart.
        await(() -> action.getText().toString().equals(activity.getString(R.string.event_participate_join)));
        JsonObject event = serverEvent(9);
        assertFalse(event.get("participation").getAsBoolean());
        assertTrue(event.get("following").getAsBoolean());
    }

    @Test
    public void leavingARecurrentEventOffersTheWholeActivity() throws Exception {
        // the series lists its entries; a tap opens one, which names its series
        openFromHome("Vintertrening");
        // The series screen lists two entries.
        ViewGroup entries = view.findViewById(R.id.event_details_related_list);
        await(() -> entries.getChildCount() == 2);
        entries.getChildAt(0).performClick();
        // Waits until a new details view has replaced the captured one before reassigning view.
        await(() -> current().getView() != view && current().getView() != null);
        view = current().getView();
        await(() -> text(R.id.event_parent_name).equals("Vintertrening"));
        assertEquals("Vintertrening uke 1", ((TextView) bar(R.id.action_bar_title)).getText().toString());
        TextView action = (TextView) bar(R.id.action_bar_text_action);
        await(() -> action.getVisibility() == View.VISIBLE);
        action.performClick();
        // Item 1 leaves the whole activity, so entries 4 and 5 both lose participation on the
        // server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> action.getText().toString().equals(activity.getString(R.string.event_participate_join)));
        assertFalse(serverEvent(4).get("participation").getAsBoolean());
        assertFalse(serverEvent(5).get("participation").getAsBoolean());
    }

    @Test
    public void commentsAreReadAndPosted() throws Exception {
        openFromHome("Julestevne Elverum");
        view.findViewById(R.id.event_details_tab_discussion).performClick();
        ListView comments = view.findViewById(R.id.event_details_comments_list);
        await(() -> comments.getCount() == 2);

        // an empty comment is not sent
        view.findViewById(R.id.event_details_button_comment).performClick();
        ((EditText) view.findViewById(R.id.event_details_new_message)).setText("Ses der!");
        // Only this second click, made with text in the box, sends a comment.
        view.findViewById(R.id.event_details_button_comment).performClick();
        // shown at once, then replaced by the server's copy
        assertEquals("Ses der!", ((Comment) comments.getItemAtPosition(2)).getContent());
        // A non-zero id marks the server's copy; a count still at 3 shows it replaced the local
        // copy instead of being added next to it.
        await(() -> comments.getCount() == 3 && ((Comment) comments.getItemAtPosition(2)).getId() != 0);
        assertEquals("Ses der!", ((Comment) comments.getItemAtPosition(2)).getContent());
        // The server holds three comments, two seeded and one new, so the empty click sent
        // nothing.
        assertEquals(3, call("GET", "/events/1/comments").getAsJsonArray("comments").size());
    }

    @Test
    public void participantsAreListedByName() throws Exception {
        openFromHome("Vinterstevne Hamar");
        view.findViewById(R.id.event_details_tab_participants).performClick();
        ListView participants = view.findViewById(R.id.event_details_participants_list);
        await(() -> participants.getCount() == 2);
        // Participants are sorted by first name: Ingrid before Ola.
        assertEquals("Ingrid", ((Participant) participants.getItemAtPosition(0)).getFirstName());
        assertEquals("Ola", ((Participant) participants.getItemAtPosition(1)).getFirstName());

        // first names differing only in case go by the last name
        call("PUT", "/profile?user%5Bfirst_name%5D=ingrid");
        // Clicking the tab again reloads the list from the server.
        view.findViewById(R.id.event_details_tab_participants).performClick();
        await(() -> "ingrid".equals(((Participant) participants.getItemAtPosition(1)).getFirstName()));
        // After the rename the participant named Berg comes first and "ingrid" second, so the two
        // first names are compared without regard to case and the last name decides.
        assertEquals("Berg", ((Participant) participants.getItemAtPosition(0)).getLastName());
    }

    @Test
    public void aRequestFailingAfterTheDetailsAreLeftIsDropped() throws Exception {
        // Repeats tap's steps by hand, because tap waits for place text that never arrives once
        // the event is deleted.
        activity = startMain();
        ListView list = ((PullToRefreshListView) current().getView().findViewById(R.id.list_view)).getRefreshableView();
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return position(list, "Julestevne Elverum") >= 0;
        });
        // another member has deleted the event, so asking for it fails
        call("DELETE", "/events/1");
        int p = position(list, "Julestevne Elverum");
        list.performItemClick(null, p, p);
        // Commits the click's transaction at once, so the details fragment is current before its
        // failing request has been answered.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(current() instanceof EventDetailsFragment);
        activity.getFragmentManager().popBackStackImmediate();
        // Lets the failed request finish after the screen is gone; the home list stays current, so
        // the late failure neither navigates nor crashes.
        settle();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void closedTabsExplainWhy() {
        // Discussion and participants are closed for this event, and each tab shows a dialog whose
        // title says why.
        openFromEventList("Årsmøte Lillehammer Pistolklubb");
        view.findViewById(R.id.event_details_tab_discussion).performClick();
        assertEquals(activity.getString(R.string.event_details_discussions_disabled_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        view.findViewById(R.id.event_details_tab_participants).performClick();
        assertEquals(activity.getString(R.string.event_details_participants_disabled_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void refusedFollowShowsTheServersMessage() throws Exception {
        openFromEventList("Juleavslutning Hamar Skytterlag");
        View follow = bar(R.id.action_bar_custom_action);
        await(() -> follow.getVisibility() == View.VISIBLE);
        // Logging out on the server makes the token invalid, so the follow request is refused.
        call("DELETE", "/logout");
        follow.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's message as it was sent, and the follow button stays visible
        // for another try.
        assertEquals("You need to sign in or sign up before continuing.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, follow.getVisibility());
    }

    @Test
    public void resultButtonsOpenTheResultScreens() {
        openFromHome("Vinterstevne Hamar");
        view.findViewById(R.id.event_details_button_results).performClick();
        // Idling commits the fragment transaction so current() shows the results screen.
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof ClassificationsListFragment);
        view.findViewById(R.id.event_details_button_live_results).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof LiveClassificationsListFragment);
    }

    @Test
    public void editButtonOpensTheEditPage() {
        openFromHome("Julestevne Elverum");
        View edit = bar(R.id.action_bar_edit);
        // The edit button is shown for this event once the details have loaded.
        await(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof EventCrudWebFragment);
    }
}

/*
 * Drives the event list's filter screen. openFilter logs in and opens the list once per test, then
 * reaches the filter through the action bar menu each time it is called. The activity, its
 * controller and the list fragment stay in fields, so a second openFilter in the same test reuses
 * them. apply taps the apply button and waits for the list to show the expected names, and
 * savedFilter reads the stored filter row. One test replaces the place search with a server that
 * breaks off its answer, set through the friivii.place.url property.
 */
package no.almetia.friivii.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import no.almetia.friivii.AppTestCase;
import no.almetia.friivii.app.MainActivity;
import no.almetia.friivii.app.MainActivityTest;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.EventFilter;

/**
 * The filter of the event list: categories, period, place and radius; applied or dropped.
 */
@Config(shadows = MainActivityTest.PlatformBack.class)
public class FilterActivitiesFragmentTest extends AppTestCase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EventListFragment list;

    private FilterActivitiesFragment openFilter() {
        // JUnit makes a new instance for each test method, so activity is null only on the first
        // call of a test and each test logs in once.
        if (activity == null) {
            logIn("ola@example.com", "secret1");
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            list = EventListFragmentTest.openList(activity);
        }
        activity.findViewById(R.id.action_bar_menu).performClick();
        // The menu item is chosen by calling the latest popup's item-click listener with the
        // filter item, as a tap on that item would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_filter_activities));
        ShadowLooper.idleMainLooper();
        FilterActivitiesFragment filter = (FilterActivitiesFragment) activity.getFragmentManager().findFragmentById(R.id.frame_main);
        // Each category checkbox takes its category id as view id, so the box with id 4 appearing
        // shows the categories have loaded.
        await(() -> category(filter, 4) != null);
        return filter;
    }

    private static CheckBox category(FilterActivitiesFragment filter, int id) {
        // findViewById returns null until the box exists, which openFilter waits on.
        return filter.getView().findViewById(R.id.filter_categories_container).findViewById(id);
    }

    private void apply(List<String> expectedRows) {
        activity.findViewById(R.id.btn_apply).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof EventListFragment);
        // The list reloads with the new filter, so its names are awaited rather than checked at
        // once.
        await(() -> EventListFragmentTest.names(list).equals(expectedRows));
    }

    private static EventFilter savedFilter() throws Exception {
        return DatabaseHelperFactory.getHelper().getEventFilterDao().queryForId(1);
    }

    /** Types as a user does, a letter at a time. */
    private static void type(SearchView search, String text) {
        // Each prefix is set in turn, so "Elve" gives "E", "El", "Elv" and "Elve", one text change
        // each.
        for (int i = 1; i <= text.length(); i++) {
            search.setQuery(text.substring(0, i), false);
        }
    }

    private static ListView places(FilterActivitiesFragment filter, int count) {
        ListView places = filter.getView().findViewById(R.id.filter_activities_places_list);
        // The exact count is awaited, because the results come in after typing.
        await(() -> places.getAdapter().getCount() == count);
        return places;
    }

    @Test
    public void categoriesPlaceAndRadiusAreAppliedToTheListAndSaved() throws Exception {
        FilterActivitiesFragment filter = openFilter();
        // The categories start checked, so these three clicks uncheck 1, 3 and 4 and leave only
        // category 2, which the saved ids confirm.
        category(filter, 1).performClick();
        category(filter, 3).performClick();
        category(filter, 4).performClick();
        type(filter.getView().findViewById(R.id.search_view), "Elve");
        ListView places = places(filter, 1);
        // The only place found for "Elve" is picked; it is saved as Elverum.
        places.performItemClick(places.getChildAt(0), 0, 0);
        ((SeekBar) filter.getView().findViewById(R.id.radius_seek_bar)).setProgress(1);

        // Only the three trainings are in category 2 and within the radius of Elverum.
        apply(List.of("Vintertrening", "Vintertrening uke 1", "Vintertrening uke 2"));
        EventFilter saved = savedFilter();
        assertArrayEquals(new Integer[]{2}, saved.getCategoryIds());
        assertEquals("Elverum", saved.getLocationName());
        // setProgress(1) is stored as a radius of 10, so the bar's progress is not the radius
        // itself.
        assertEquals(Integer.valueOf(10), saved.getRadius());

        // started again, the list takes the whole saved filter
        controller.pause().stop().destroy();
        // The old activity is torn down first; the new one reads the same database, and the field
        // now points at it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = EventListFragmentTest.openList(activity);
        assertEquals(List.of("Vintertrening", "Vintertrening uke 1", "Vintertrening uke 2"), EventListFragmentTest.names(list));
        // Opening the list again leaves the stored filter equal to the one saved by apply.
        assertEquals(saved, savedFilter());
    }

    @Test
    public void pastPeriodIsAppliedAndShownAgainAndCancelKeepsIt() throws Exception {
        FilterActivitiesFragment filter = openFilter();
        ((Spinner) filter.getView().findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 is the past period, as isPast at the end of the test shows; only one
        // past event is listed.
        apply(List.of("Høststevne Hamar"));

        filter = openFilter();
        Spinner period = filter.getView().findViewById(R.id.spinner);
        // The reopened filter shows the saved period.
        assertEquals(1, period.getSelectedItemPosition());
        period.setSelection(0);
        // The change back to position 0 is dropped, so the list keeps the past event and the
        // stored filter stays past.
        activity.findViewById(R.id.btn_clear).performClick();
        ShadowLooper.idleMainLooper();
        await(() -> EventListFragmentTest.names(list).equals(List.of("Høststevne Hamar")));
        assertTrue(savedFilter().isPast());
    }

    @Test
    public void aPlaceSearchCutOffMidwayIsReportedAsAFailure() throws Exception {
        // The place search path is served by a server that cuts its answer off midway.
        HttpServer places = cutOffServer("/maps/api/place/textsearch");
        System.setProperty("friivii.place.url", "http://127.0.0.1:" + places.getAddress().getPort());
        try {
            FilterActivitiesFragment filter = openFilter();
            type(filter.getView().findViewById(R.id.search_view), "Elve");
            // The failure shows as the no-connection toast, and the place list stays empty.
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((ListView) filter.getView().findViewById(R.id.filter_activities_places_list)).getAdapter().getCount());
        } finally {
            places.stop(0);
        }
    }

    @Test
    public void applyIsGreyedWithoutCategoriesAndWhileAPlaceIsSought() {
        FilterActivitiesFragment filter = openFilter();
        // Unchecking all four categories leaves none chosen, so apply keeps the filter screen.
        for (int id = 1; id <= 4; id++) {
            category(filter, id).performClick();
        }
        activity.findViewById(R.id.btn_apply).performClick();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof FilterActivitiesFragment);

        category(filter, 2).performClick();
        SearchView search = filter.getView().findViewById(R.id.search_view);
        // "Osl" finds one place and "Oslq" none, so apply is refused again while the typed place
        // has no match, though category 2 is chosen.
        type(search, "Osl");
        places(filter, 1);
        search.setQuery("Oslq", false);
        places(filter, 0);
        activity.findViewById(R.id.btn_apply).performClick();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_main) instanceof FilterActivitiesFragment);
    }
}
